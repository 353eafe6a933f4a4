package com.brirevan.cougar.asca.web.core.navigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A node of a navigation tree; its children are kept in order of weight.
 */
public class NavigationNode {
    private String id;
    private String title;
    private String href;
    private String ui;
    private String spacer;
    private int weight;
    private boolean hidden;
    private boolean container;
    private List<NavigationNode> children = new ArrayList<NavigationNode>();

    public NavigationNode(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public void addChild(NavigationNode child) {
        this.children.add(child);
        this.children.sort(Comparator.comparingInt(NavigationNode::getWeight));
    }

    public String getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getHref() {
        return this.href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getUi() {
        return this.ui;
    }

    public void setUi(String ui) {
        this.ui = ui;
    }

    public String getSpacer() {
        return this.spacer;
    }

    public void setSpacer(String spacer) {
        this.spacer = spacer;
    }

    public int getWeight() {
        return this.weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isContainer() {
        return this.container;
    }

    public void setContainer(boolean container) {
        this.container = container;
    }

    public List<NavigationNode> getChildren() {
        return this.children;
    }
}
