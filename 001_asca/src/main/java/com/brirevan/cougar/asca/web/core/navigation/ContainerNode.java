package com.brirevan.cougar.asca.web.core.navigation;

/**
 * A navigation node declared as a bean; it holds the pages that name it as their parent.
 */
public class ContainerNode {
    private NavType type;
    private String id;
    private String parent;
    private String title;
    private int weight;
    private boolean hidden;
    private String ui;

    public ContainerNode(NavType type, String id, String parent, String title, int weight) {
        this.type = type;
        this.id = id;
        this.parent = parent;
        this.title = title;
        this.weight = weight;
    }

    public NavType getType() {
        return this.type;
    }

    public String getId() {
        return this.id;
    }

    public String getParent() {
        return this.parent;
    }

    public String getTitle() {
        return this.title;
    }

    public int getWeight() {
        return this.weight;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getUi() {
        return this.ui;
    }
}
