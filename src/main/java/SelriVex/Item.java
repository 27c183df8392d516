/*
 * Holds one sold item: its code, description, type name, whether it is taxed, and two prices, the
 * list price and the price actually charged. All fields are public and are filled directly from
 * the constructor arguments.
 */
package SelriVex;

/**
 * An item with its list and selling price.
 */
class Item {
    
    public String code;
    public String description;
    public double list;  // list price
    public double price;
    public String itemType;
    public boolean taxable;

    
    public Item(String code, String description, double list, double price,
                String itemType, boolean taxable) {
        this.code = code;
        this.description = description;
        this.list = list;
        this.price = price;
        this.itemType = itemType;
        this.taxable = taxable;
    }
    
    
}
