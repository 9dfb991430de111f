/*
 * Immutable child profile with value equality, plus the option lists whose positions the profile
 * form maps to gender and grade strings.
 */
package app.lorrevel.ui2;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class ChildProfile {
    /**
     * Index 0 of both lists is the empty string, used by the form when nothing is selected and by
     * the no-argument constructor. genders has 3 entries and grades 18, so the UI option order
     * must match these positions.
     */
    public static final List genders = d1.j_2.Z(new String[]{"", "\u7537\u5b69", "\u5973\u5b69"});
    public static final List grades;
    public final String nickname;
    public final String gender;
    public final String grade;

    static {
        List traversableWrapper = d1.j_2.Z(new String[]{"", "\u5b66\u9f84\u524d", "\u5e7c\u513f\u56ed\u5c0f\u73ed", "\u5e7c\u513f\u56ed\u4e2d\u73ed", "\u5e7c\u513f\u56ed\u5927\u73ed", "\u5c0f\u5b66\u4e00\u5e74\u7ea7", "\u5c0f\u5b66\u4e8c\u5e74\u7ea7", "\u5c0f\u5b66\u4e09\u5e74\u7ea7", "\u5c0f\u5b66\u56db\u5e74\u7ea7", "\u5c0f\u5b66\u4e94\u5e74\u7ea7", "\u5c0f\u5b66\u516d\u5e74\u7ea7", "\u521d\u4e2d\u4e00\u5e74\u7ea7", "\u521d\u4e2d\u4e8c\u5e74\u7ea7", "\u521d\u4e2d\u4e09\u5e74\u7ea7", "\u9ad8\u4e00", "\u9ad8\u4e8c", "\u9ad8\u4e09", "\u5927\u5b66"});
        grades = traversableWrapper;
    }

    public ChildProfile() {
        this("", "", "");
    }

    public ChildProfile(String nickname, String gender, String grade) {
        this.nickname = nickname;
        this.gender = gender;
        this.grade = grade;
    }

    /**
     * Compares all three fields through Intrinsics.areEqual, which accepts nulls.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ChildProfile)) return false;
        ChildProfile c = (ChildProfile) other;
        if (!Intrinsics.areEqual(this.nickname, c.nickname)) return false;
        if (!Intrinsics.areEqual(this.gender, c.gender)) return false;
        if (!Intrinsics.areEqual(this.grade, c.grade)) return false;
        return true;
    }

    /**
     * Calls hashCode on nickname and grade directly, so hashed instances need non-null values
     * there.
     */
    @Override
    public final int hashCode() {
        int s = d1.c_2.a(this.nickname.hashCode() * 31, 31, this.gender);
        return this.grade.hashCode() + s;
    }

    @Override
    public final String toString() {
        StringBuilder value = new StringBuilder("ChildProfile(nickname=");
        value.append(this.nickname);
        value.append(", gender=");
        value.append(this.gender);
        value.append(", grade=");
        value.append(this.grade);
        value.append(")");
        return value.toString();
    }
}
