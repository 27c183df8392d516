/*
 * Accumulates a quantity and a total under an item type name.
 */
package SelriVex;

/**
 * Quantity and total accumulated for an item type.
 */
class ItemType {
    public String name;
    public double quantity;
    public double total;
    
    public ItemType(String name, double quantity, double total) {
        this.name = name;
        this.quantity = quantity;
        this.total = total;
    }
    
    /**
     * Adds another entry's counts without checking its name; for example quantity 2 and total 10,
     * plus quantity 1 and total 5, gives 3 and 15.
     */
    public void addItemType(ItemType sourceType) {
       quantity += sourceType.quantity;
       total += sourceType.total;
    }
    
}
