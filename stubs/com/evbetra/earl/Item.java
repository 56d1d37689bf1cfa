/* Part of the earl stand-in (see EarlParser): one item of an RSS channel. */
package com.evbetra.earl;

public class Item {
    String title;
    String link;
    String description;
    String imageLink;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    /** The address of the item's image enclosure, or null. */
    public String getImageLink() {
        return imageLink;
    }
}
