/*
 * Stand-in for the point-of-sale program that owns the Access database: it makes a new .mdb at the
 * path given from the schema ApNetPOS.sql and puts in a few sample rows, so the server has a
 * database to answer from. One invoiced sale (transaction 1000, invoice 500, 2026-12-01 12:30).
 */
package pointofsale;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

public class MakeDatabase {

    public static void main(String[] args) throws Exception {
        File file = new File(args[0]).getAbsoluteFile();
        Connection con = DriverManager.getConnection("jdbc:ucanaccess://" + file + ";newDatabaseVersion=V2003");
        InputStream schema = MakeDatabase.class.getResourceAsStream("/ApNetPOS.sql");
        String sql = new String(schema.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
        for(String statement : sql.split(";"))
            if(statement.trim().length() > 0)
                con.createStatement().executeUpdate(statement);

        Timestamp sold = Timestamp.valueOf("2026-12-01 12:30:00");
        String item = "Insert into apinms ([Item ID],[item description],[description for sales],[Sales Price 1],[Item Type],ChoiceGroup,[item tax type]) values (?,?,?,?,?,?,?)";
        insert(con, item, "BURGER", "Burger", "Burger", 8.50, "FOOD", "SIDES", 0);
        insert(con, item, "SODA", "", "Soda", 2.00, "DRINK", "", 1);
        insert(con, item, "FRIES", "Fries", "Fries", 1.50, "SIDE", "", 0);
        insert(con, "Insert into choiceKeys ([Group],Required,[Order],ButtonText,[Text],Cr,NoRepeat,ItemCode) values (?,?,?,?,?,?,?,?)",
               "SIDES", true, 1, "Fries", "with fries", false, true, "FRIES");
        insert(con, "Insert into aptndcd (Code,Description) values (?,?)", "CASH", "Cash");
        insert(con, "Insert into aptndcd (Code,Description) values (?,?)", "VISA", "Visa");
        insert(con, "Insert into aptndcd (Code) values (?)", "GIFT");   // a code with no description
        insert(con, "Insert into apcscent (Trans,TaxCode) values (?,?)", 1001, "T1");
        insert(con, "Insert into apcshead ([Key],InvNum,DateEntered,DateInvoiced,CustomerCode,ServerId,DiscountItem,GuestCount,Ztill,TaxCode) values (?,?,?,?,?,?,?,?,?,?)",
               1000, 500, sold, sold, "", "ANN", "", 2, "1", "T1");
        String line = "Insert into apcsitem ([Key],HeadKey,ItemID,Quantity,Price,List,Ext,Txbl,OrigPrice,[User],TaxCode,Ztill,IType) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
        insert(con, line, 1000001, 1000, "BURGER", 2.0, 8.50, 8.50, 17.00, true, 8.50, "ANN", "T1", "1", "FOOD");
        insert(con, line, 1000002, 1000, "SODA", 1.0, 2.00, 2.00, 2.00, false, 2.00, "ANN", "T1", "1", "DRINK");
        String tender = "Insert into apcstend (Tran,Code,Amount,ZTill,zNum) values (?,?,?,?,?)";
        insert(con, tender, 1000, "CASH", 10.00, "1", 0);
        insert(con, tender, 1000, "VISA", 10.44, "2", 0);
        insert(con, "Insert into aptax ([Key],Tax) values (?,?)", 1000, 1.44);
        con.close();
        System.out.println("made " + file);
    }

    static void insert(Connection con, String sql, Object... values) throws Exception {
        PreparedStatement stmt = con.prepareStatement(sql);
        for(int i = 0; i < values.length; i++)
            stmt.setObject(i + 1, values[i]);
        stmt.executeUpdate();
        stmt.close();
    }
}
