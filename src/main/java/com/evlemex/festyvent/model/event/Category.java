/*
 * Models an event category with a name, icon URL and optional display order, and orders categories
 * by that number so a sort puts them in ascending order with unnumbered ones last.
 */
package com.evlemex.festyvent.model.event;

import java.util.Objects;

public class Category implements Comparable<Category> {
    private String name;
    private String categoryIconUrl;

    private Integer orderNumber;

    private String _id;

    public Category() {

    }

    public Category(String name, String categoryIconUrl, Integer orderNumber) {
        this.name = name;
        this.categoryIconUrl = categoryIconUrl;
        this.orderNumber = orderNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategoryIconUrl() {
        return categoryIconUrl;
    }

    public void setCategoryIconUrl(String categoryIconUrl) {
        this.categoryIconUrl = categoryIconUrl;
    }

    public Integer getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getId() {
        return _id;
    }

    /**
     * Categories without an order number rank after numbered ones and tie with each other, so for
     * orders 2, null, 1 a sort gives 1, 2, null.
     */
    public int compareTo(Category another) {
        if (getOrderNumber() == null)
            return another.getOrderNumber() == null ? 0 : 1;
        if (another.getOrderNumber() == null)
            return -1;
        if (getOrderNumber() > another.getOrderNumber())
            return 1;
        if (Objects.equals(getOrderNumber(), another.getOrderNumber()))
            return 0;
        return -1;
    }
}
