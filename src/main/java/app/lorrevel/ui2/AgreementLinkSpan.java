/*
 * Turns a span of text into a link that, when tapped, loads a text file from the app's
 * first-run-agreements assets. It shows that file, with its heading marks removed, in a scrollable
 * dialog built through the host activity's helpers.
 */
package app.lorrevel.ui2;

public final class AgreementLinkSpan extends android.text.style.ClickableSpan {

    public AgreementLinkSpan(app.lorrevel.ui2.GateActivityBase context, String name, String value) {
        super();
        this.context = context;
        this.title = name;
        this.assetName = value;
    }

    public final app.lorrevel.ui2.GateActivityBase context;

    public final String title;

    public final String assetName;

    @Override
    public final void onClick(android.view.View widget) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(widget, "widget");
        app.lorrevel.ui2.GateActivityBase gate = context;
        java.util.List lines;
        try {
            // Any failure opening or reading the asset, including a missing file, is caught by the
            // Throwable handler and becomes lines == null, so the user gets a toast instead of a
            // crash.
            java.io.InputStream stream = gate.getAssets().open("first-run-agreements/" + assetName);
            try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(stream, kotlin.text.Charsets.UTF_8), 8192)) {
                java.util.ArrayList collected = new java.util.ArrayList();
                java.util.Iterator lineIterator = kotlin.io.TextStreamsKt.lineSequence(reader).iterator();
                while (lineIterator.hasNext()) {
                    collected.add((String) lineIterator.next());
                }
                lines = collected;
            }
        } catch (Throwable e) {
            lines = null;
        }
        if (lines == null) {
            app.lorrevel.ui2.GateHelpers.showToast(gate, "\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u6b64\u534f\u8bae\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", false);
            return;
        }
        android.widget.LinearLayout content = new android.widget.LinearLayout(gate);
        content.setOrientation(1);
        content.setPadding(gate.dp(22), 0, gate.dp(22), gate.dp(12));
        android.widget.TextView text = gate.addBodyText(content, "", 14, app.lorrevel.ui2.ColorPalette.slate700);
        final android.text.SpannableStringBuilder rich = new android.text.SpannableStringBuilder();
        // Leading "# " headings and blank lines are skipped.
        boolean startedBody = false;
        java.util.Iterator iterator = lines.iterator();
        while (iterator.hasNext()) {
            String line = (String) iterator.next();
            // Once the first line that is neither blank nor a "# " heading is found, every later
            // line is kept, blank ones included.
            if (!startedBody) {
                if (!textutils.Strings.startsWith(line, "# ") && !textutils.StringUtils.isBlank(line)) {
                    startedBody = true;
                } else continue;
            }
            // The newline goes before each line except the first, so the text has no trailing
            // newline. Example: body lines Intro, an empty line and "## Sec" give Intro, a blank
            // line, then Sec with its heading marks removed and a StyleSpan over Sec.
            if (rich.length() > 0) rich.append('\n');
            int start = rich.length();
            int end = line.length();
            while (end > 0 && kotlin.text.CharsKt.isWhitespace(line.charAt(end - 1))) {
                end--;
            }
            String heading = line.substring(0, end);
            String stripped = java.util.regex.Pattern.compile("^#{1,6} ").matcher(heading).replaceAll("");
            rich.append(stripped);
            // Any line beginning with "#" gets the span, even "#x", whose mark the regex leaves in
            // place because the regex needs one to six '#' followed by a space; the length check
            // avoids a zero-length span.
            if (textutils.Strings.startsWith(line, "#") && start < rich.length()) {
                rich.setSpan(new android.text.style.StyleSpan(1), start, rich.length(), 33);
            }
        }
        text.setText(rich);
        text.setLineSpacing(gate.dp(5), 1.0f);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(gate).setTitle(title);
        android.widget.ScrollView scroll = new android.widget.ScrollView(gate);
        scroll.addView(content);
        android.app.AlertDialog dialog = builder.setView(scroll).setPositiveButton("\u5173\u95ed", null).show();
        android.view.Window window = dialog.getWindow();
        if (window != null) window.addFlags(8192);
        // Called after show(), as AlertDialog creates its buttons only when it is shown.
        gate.styleDialogButtons(dialog);
    }

    @Override
    public final void updateDrawState(android.text.TextPaint paint) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(paint, "ds");
        // super.updateDrawState is not called, so only this color and the disabled underline are
        // applied to the link text.
        paint.setColor(app.lorrevel.ui2.ColorPalette.systemBlueDark);
        paint.setUnderlineText(false);
    }
}
