package com.elnemex.components;

/**
 * One row of a BlockAlert. Type 1 marks the cancel/"no" row, 0 any other.
 */
public class BlockItem {
    private int itemId;
    private String title;
    private int type;

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }
}
