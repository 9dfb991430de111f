#!/usr/bin/env python3
"""Recomputes the pom's EXCLUDED list and the README's list of files still out of the build.

Starts from an empty list, runs `mvn -o -q compile`, adds every file with a compile error to the
list, and repeats until the rest compiles. Then writes, for each excluded file, the first names its
compiler could not resolve (or its first error) under README's "Files still out of the build".
Run from the project root after a change: python3 build/update_excluded.py
"""
import re, subprocess

POM, README = 'pom.xml', 'README.md'
ERR = re.compile(r'\[ERROR\] \S*/target/sources/(\S+?\.(?:kt|java))(?:: \(\d+, \d+\)|:\[\d+,\d+\]) (.*)')


def set_excluded(files):
    s = open(POM).read()
    a, rest = s.split('<!-- EXCLUDED-BEGIN -->')
    _, b = rest.split('<!-- EXCLUDED-END -->')
    ind = ' ' * 20
    body = '\n' + ''.join(f'{ind}<exclude name="{f}"/>\n' for f in sorted(files)) + ind
    open(POM, 'w').write(a + '<!-- EXCLUDED-BEGIN -->' + body + '<!-- EXCLUDED-END -->' + b)


def reason(lines, i, msg):
    for pat in (r"Unresolved reference '([^']+)'", r"package ([\w.]+) does not exist"):
        m = re.search(pat, msg)
        if m:
            return m.group(1)
    if 'cannot find symbol' in msg:
        for t in lines[i + 1:i + 3]:
            m = re.search(r'symbol:\s+\w+ (\S+)', t)
            if m:
                return m.group(1)
    return None


excluded, reasons = set(), {}
set_excluded(excluded)
while True:
    lines = subprocess.run(['mvn', '-B', '-o', '-q', 'compile'], capture_output=True, text=True).stdout.splitlines()
    found = {}
    for i, line in enumerate(lines):
        m = ERR.match(line)
        if m and m.group(1) not in excluded:
            names, first = found.setdefault(m.group(1), ([], [m.group(2)[:80]]))
            r = reason(lines, i, m.group(2))
            if r and r not in names:
                names.append(r)
    if not found:
        break
    reasons.update(found)
    excluded |= set(found)
    set_excluded(excluded)
    print(len(excluded), 'excluded', flush=True)

out = []
for f in sorted(excluded):
    names, first = reasons[f]
    why = 'unresolved ' + ', '.join(f'`{n}`' for n in names[:4]) if names else first[0]
    out.append(f'- `{f}`: {why}\n')
s = open(README).read()
head = s.split('## Files still out of the build')[0]
intro = ("## Files still out of the build\n"
         "The first-commit files below do not compile yet; the pom lists them (`EXCLUDED` in `pom.xml`) and\n"
         "every other file is built (`python3 build/update_excluded.py` recomputes both lists). Each line gives\n"
         "the first names its compiler could not resolve, or its first error.\n\n")
open(README, 'w').write(head + intro + ''.join(out))
