/* Part of the earl stand-in (see EarlParser): a parsed RSS channel. */
package com.evbetra.earl;

import java.util.ArrayList;
import java.util.List;

public class Feed {
    String title;
    final List<Item> items = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public List<Item> getItems() {
        return items;
    }
}
