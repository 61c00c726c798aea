package com.xy.abus.bean;

/**
 * A row of the user centre's list. Rows titled emptyTitle are group separators; callers compare
 * titles with it by ==, so it is one shared constant.
 */
public class UserListEntity extends BaseEntity {
    public static final String emptyTitle = "";
    public static final int emptyIcon = 0;

    private String title;
    private int icon;
    public int actionType;

    public UserListEntity(String title, int icon, int actionType) {
        this.title = title;
        this.icon = icon;
        this.actionType = actionType;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
