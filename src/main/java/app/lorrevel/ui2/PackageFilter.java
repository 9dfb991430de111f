/*
 * Three-argument function that queries usage for a time range and takes the start, the end and the
 * package set as untyped arguments.
 */
package app.lorrevel.ui2;

import android.content.Context;

import java.util.Set;

import kotlin.jvm.functions.Function3;

// 从包集合中去掉 PackageQuery 给出的包与本应用自身后再查询。
public final class PackageFilter implements Function3 {
    public final app.usage.UsageRepository repository;
    public final PackageQuery settings;
    public final Context context;

    public PackageFilter(app.usage.UsageRepository repository, PackageQuery settings, Context context) {
        this.repository = repository;
        this.settings = settings;
        this.context = context;
    }

    @Override
    public final Object invoke(Object start, Object end, Object rules) {
        // The arguments have to be Long, Long and Set, or the casts throw ClassCastException. The
        // default dialer is read on every call, so a change to it is picked up by the next query.
        long start2 = ((Long) start).longValue();
        long end2 = ((Long) end).longValue();
        Set allowed = (Set) rules;
        Set removed = d1.b0_2.a0(allowed, d1.b0_2.e0(new String[]{settings.getDefaultDialerPackage(),
                context.getPackageName()}));
        return repository.queryUsage(start2, end2, removed);
    }
}
