/*
 * A payment tender with a code, description and amount. It also serves as a Comparator that orders
 * tenders by amount, largest first, and counts two tenders as equal when their codes match
 * ignoring case. addTender folds another tender's amount into this one.
 */
package SelriVex;

import java.util.Comparator;

class Tender implements Comparator {
    
    public String code;
    public String description;
    public double amount;
    
    public Tender(String code, String description, double amount) {
        this.code = code;
        this.description = description;
        this.amount = amount;
    }
    
    public Tender() {
        code = "";
        amount = 0.0;
    }
    
    public void addTender(Tender source) {
        amount = amount + source.amount;
    }

    public int compare(Object o1, Object o2) {
        Tender source = (Tender) o1;
        Tender target = (Tender) o2;
        // For amounts 5 and 20, compare returns 1, so the 20 sorts ahead of the 5.
        if(source.amount < target.amount)  // want to sort in reverse order, so swap return values
            return 1;
        else if(source.amount > target.amount)
            return -1;
        else
            return 0;
    }

    public boolean equals(Object obj) {
        // Whatever is passed in is cast to Tender, and only the code is compared.
        Tender target = (Tender) obj;
        return target.code.compareToIgnoreCase(code) == 0;
    }
    
    
}
