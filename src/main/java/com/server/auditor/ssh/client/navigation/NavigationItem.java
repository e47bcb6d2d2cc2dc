/*
 * Holds the display data for one navigation entry. It carries a literal title and a title
 * resource; summary, icon, badge, color and text color resource ids; a sort order, a type and an
 * enabled flag; and a target class plus a Kotlin no-argument function as its action. All values
 * are set once by the constructor and then only read through the getters.
 */
package com.server.auditor.ssh.client.navigation;

public class NavigationItem {
    private String title;
    private int summaryRes;
    private int titleRes;
    private int iconRes;
    private int badgeRes;
    private int colorRes;
    private int textColorRes;
    private int order;
    private boolean enabled;
    private int type;
    private Class targetClass;
    private kotlin.jvm.functions.Function0 action;

    /**
     * The argument order differs from the field order: order and type come before enabled, and
     * targetClass and action come last. Swapping two int arguments still compiles.
     */
    public NavigationItem(String title, int titleRes, int summaryRes, int iconRes, int badgeRes, int colorRes, int textColorRes,
                          int order, int type, boolean enabled, Class targetClass, kotlin.jvm.functions.Function0 action) {
        this.title = title;
        this.titleRes = titleRes;
        this.summaryRes = summaryRes;
        this.iconRes = iconRes;
        this.badgeRes = badgeRes;
        this.colorRes = colorRes;
        this.textColorRes = textColorRes;
        this.enabled = enabled;
        this.targetClass = targetClass;
        this.order = order;
        this.type = type;
        this.action = action;
    }

    public kotlin.jvm.functions.Function0 getAction() {
        return action;
    }

    public int getOrder() {
        return order;
    }

    public int getType() {
        return type;
    }

    public Class getTargetClass() {
        return targetClass;
    }

    public int getSummaryRes() {
        return summaryRes;
    }

    public int getColorRes() {
        return colorRes;
    }

    public int getBadgeRes() {
        return badgeRes;
    }

    public int getTextColorRes() {
        return textColorRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleRes() {
        return titleRes;
    }
}
