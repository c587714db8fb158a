package com.galvitia.boss;

/**
 * Chooses the root tab MainActivity opens on.
 */
public final class RootTabMemory {
    private RootTabMemory() {
    }

    /**
     * The first of the requested tab, the last saved tab and the preferred entry that names a
     * root tab wins; with none, the conversations tab.
     */
    public static String resolveInitialTab(String requested, String lastSaved, String preferred) {
        for (String tab : new String[]{requested, lastSaved, preferred}) {
            if ("conversations".equals(tab) || "devices".equals(tab) || "me".equals(tab)) {
                return tab;
            }
        }
        return "conversations";
    }
}
