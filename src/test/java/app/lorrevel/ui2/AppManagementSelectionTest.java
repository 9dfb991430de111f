package app.lorrevel.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/** The managed-app list the parent saves on the app selection screen. */
public class AppManagementSelectionTest {
    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    @Test
    public void savingMergesTheParentsPicksOntoAListChangedMeanwhile() {
        AppManagementSelection initial = new AppManagementSelection(set("a", "b"), set(), SelectionMode.CHECKED, set());
        // The parent drops a, adds c and frees d.
        AppManagementSelection draft = new AppManagementSelection(set("b", "c"), set("d"), SelectionMode.CHECKED, set());
        // Meanwhile e was added from the family website.
        AppManagementSelection current = new AppManagementSelection(set("a", "b", "e"), set(), SelectionMode.CHECKED, set());

        AppManagementSelection saved = current.merge(initial, draft);

        assertEquals(set("b", "c", "e"), saved.monitored);
        assertEquals(set("d"), saved.free);
        assertEquals(SelectionMode.CHECKED, saved.mode);
    }

    @Test
    public void monitorAllTakesEveryInstalledAppThatIsNeitherFreeNorExcluded() {
        AppManagementSelection all = new AppManagementSelection(set(), set("x"), SelectionMode.MONITOR_ALL, set("y"));

        AppManagementSelection resolved = all.resolve(set("w", "x", "y", "z"));

        assertEquals(set("w", "z"), resolved.monitored);
        assertEquals(set("x"), resolved.free);
        assertFalse(resolved.allSelected().contains("y"));
    }
}
