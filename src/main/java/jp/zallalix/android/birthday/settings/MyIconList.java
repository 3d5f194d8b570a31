/*
 * Builds the ordered list of icon drawable names that the icon picker grid uses. "icon_trans"
 * comes first, followed by each category prefix with a number from 1 up to that category's count.
 * That gives 1 + 85 + 22 + 14 + 15 + 13 + 9 = 159 names in all.
 */
package jp.zallalix.android.birthday.settings;

import java.util.ArrayList;
import java.util.List;

public class MyIconList {
    public List<String> icons;

    private final String iconname_1 = "icon_animal";
    private final String iconname_2 = "icon_flower";
    private final String iconname_3 = "icon_girl";
    private final String iconname_4 = "icon_man";
    private final String iconname_5 = "icon_eat";
    private final String iconname_6 = "icon_etc";

    private final int iconcnt_1 = 85;
    private final int iconcnt_2 = 22;
    private final int iconcnt_3 = 14;
    private final int iconcnt_4 = 15;
    private final int iconcnt_5 = 13;
    private final int iconcnt_6 = 9;


    public MyIconList() {
        icons = new ArrayList<>();

        updateList();
    }

    private void updateList() {
        // Clearing first means a rebuild replaces the list instead of appending duplicates.
        icons.clear();

        icons.add("icon_trans");
        String str;
        // Index 0 is "icon_trans", so the animal icons take indexes 1 to 85 and "icon_flower1"
        // lands at index 86; the last category, "icon_etc", fills indexes 150 to 158.
        for (int i = 1; i <= iconcnt_1; i++) {
            str = String.format("%s%d", iconname_1, i);
            icons.add(str);
        }
        for (int i = 1; i <= iconcnt_2; i++) {
            str = String.format("%s%d", iconname_2, i);
            icons.add(str);
        }
        for (int i = 1; i <= iconcnt_3; i++) {
            str = String.format("%s%d", iconname_3, i);
            icons.add(str);
        }
        for (int i = 1; i <= iconcnt_4; i++) {
            str = String.format("%s%d", iconname_4, i);
            icons.add(str);
        }
        for (int i = 1; i <= iconcnt_5; i++) {
            str = String.format("%s%d", iconname_5, i);
            icons.add(str);
        }
        for (int i = 1; i <= iconcnt_6; i++) {
            str = String.format("%s%d", iconname_6, i);
            icons.add(str);
        }
    }
}
