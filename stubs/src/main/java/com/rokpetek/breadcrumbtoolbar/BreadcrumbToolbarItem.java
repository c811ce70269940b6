// Stand-in for BreadcrumbToolbar's item (com.rokpetek.breadcrumbtoolbar, not served by any
// registry): one crumb's title.
package com.rokpetek.breadcrumbtoolbar;

public class BreadcrumbToolbarItem {
    private final String title;

    public BreadcrumbToolbarItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
