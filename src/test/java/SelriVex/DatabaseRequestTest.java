/*
 * Starts one listener thread on a free port against a freshly built database, once for the whole
 * class. Each test then sends an XML request over a new socket and either checks substrings of the
 * reply or counts the rows the request wrote. The expected figures come from the sample sale that
 * MakeDatabase seeds. Order tests write into the same shared database, so each one uses its own
 * email to keep its rows apart.
 */
package SelriVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sends the Action requests through the listener on a socket, as the program joins them, and
 * answers them from a database that the point-of-sale stand-in makes in a temp folder.
 */
public class DatabaseRequestTest {
    static String databasePath;
    static ApNetPOSServer program;
    static int port;
    // the day of the stand-in's invoiced sale
    static String saleDay = "<Start>" + Timestamp.valueOf("2026-12-01 00:00:00").getTime() + "</Start><End>"
        + Timestamp.valueOf("2026-12-01 23:59:59").getTime() + "</End>";

    @BeforeClass
    public static void startListener() throws Exception {
        // A new temp folder on every run means each run starts from a database holding only the
        // seed rows.
        databasePath = Files.createTempDirectory("pos").resolve("ApNetPOS.mdb").toString();
        // The schema and seed rows are written before the listener thread exists, so no request
        // can reach a half-built file.
        pointofsale.MakeDatabase.main(new String[] { databasePath });
        program = new ApNetPOSServer();
        program.serverMonitor = new ApNetPOSServerMonitor();
        port = ServerProcessTest.freePort();
        // The thread is started without waiting for it to bind, which is why send retries its
        // connection.
        new Thread(new ApNetPOSListener(port, databasePath, program)).start();
    }

    static String send(String request) throws Exception {
        return send(port, request);
    }

    /**
     * Connects with up to 42 attempts, one every 250 ms. A failure at i = 0..40 sleeps, and the
     * failure at i = 41 is rethrown, so the limit is about 10 seconds.
     */
    static String send(int serverPort, String request) throws Exception {
        Socket socket = null;
        for(int i = 0; socket == null; i++) {
            try {
                socket = new Socket("localhost", serverPort);
            } catch(Exception e) {
                if(i > 40)
                    throw e;
                Thread.sleep(250);
            }
        }
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        out.write("<Request>" + request + "</Request>\n");
        out.flush();
        InputStream in = socket.getInputStream();
        // readAllBytes returns only when the server closes its end, so the reply is complete and
        // includes the trailing newlines the assertions match. Bytes are decoded with the platform
        // charset.
        String reply = new String(in.readAllBytes());
        socket.close();
        return reply;
    }

    /**
     * Orders quantity 2 at price 0.01, with the free text "no onions" and FRIES as the chosen
     * choice item. The assertions below depend on these fixed values.
     */
    static String order(String email, String code) throws Exception {
        return send("<Action>Order</Action><WebOrder><WebCustomer><Name>Jane Doe</Name><Email>" + email
            + "</Email><City>Springfield</City><State>IL</State><Zip>62701</Zip></WebCustomer><Item><Code>" + code
            + "</Code><Quantity>2</Quantity><Price>0.01</Price><Choices>no onions</Choices>"
            + "<ChoiceItems><ChoiceItem>FRIES</ChoiceItem></ChoiceItems></Item></WebOrder>");
    }

    /**
     * Parses the reply with the program's own element reader, so the test reads OrderNumber the
     * same way the program does.
     */
    static String orderNumber(String reply) {
        return program.getElement("OrderNumber", reply);
    }

    /**
     * Opens a separate UCanAccess connection straight to the file and returns the number of
     * matching rows. The SQL must hold exactly one parameter.
     */
    static int count(String sql, Object value) throws Exception {
        Connection con = DriverManager.getConnection("jdbc:ucanaccess://" + databasePath);
        PreparedStatement stmt = con.prepareStatement(sql);
        stmt.setObject(1, value);
        ResultSet rs = stmt.executeQuery();
        int rows = 0;
        while(rs.next())
            rows++;
        con.close();
        return rows;
    }

    /**
     * The window runs one hour either side of now, in epoch milliseconds, so orders written during
     * the test fall inside it.
     */
    static String today() {
        long now = System.currentTimeMillis();
        return "<Start>" + (now - 3600000) + "</Start><End>" + (now + 3600000) + "</End>";
    }

    @Test
    public void xReportTotalsTendersPerTill() throws Exception {
        String reply = send("<Action>X</Action>");
        // Seed tenders: CASH 10.00 on till 1 and VISA 10.44 on till 2. The match includes the
        // exact spacing and newline.
        assertTrue(reply, reply.contains("<till><name>1</name>    <tenderTotal><code>CASH</code><amount>10.00</amount></tenderTotal>\n</till>"));
        assertTrue(reply, reply.contains("<till><name>2</name>    <tenderTotal><code>VISA</code><amount>10.44</amount></tenderTotal>\n</till>"));
    }

    @Test
    public void invoicedItemDetailKeepsTypesInRange() throws Exception {
        // The type range compares as text. DRINK lies within D..DRINK, but FOOD sorts after DRINK,
        // so the burger line is left out.
        String reply = send("<Action>InvoicedItemDetail</Action>" + saleDay + "<FromType>D</FromType><ThruType>DRINK</ThruType>");
        assertTrue(reply, reply.contains("<InvoiceNumber>500</InvoiceNumber>"));
        // SODA's item description is empty, so its description for sales stands in
        assertTrue(reply, reply.contains("<ItemCode>SODA</ItemCode>\r\n      <ItemDescription>Soda</ItemDescription>"));
        assertFalse(reply, reply.contains("BURGER"));
    }

    @Test
    public void transactionDetailTotalsTheInvoice() throws Exception {
        String request = saleDay + "<FromType>A</FromType><ThruType>Z</ThruType>";
        String reply = send("<Action>TransactionDetail</Action>" + request);
        assertTrue(reply, reply.contains("<TransactionUser>ANN</TransactionUser>\r\n   <GuestCount>2</GuestCount>\r\n   <TransactionTender>Visa</TransactionTender>"));
        // BURGER is taxable at 2 × 8.50 = 17.00 and SODA is not, at 2.00, giving 19.00 in all. The
        // tax of 1.44 comes from the aptax row for transaction 1000.
        assertTrue(reply, reply.contains("<TransactionTotal>19.00</TransactionTotal>\r\n   <TaxableTotal>17.00</TaxableTotal>\r\n"
            + "   <NonTaxableTotal>2.00</NonTaxableTotal>\r\n   <TaxAmount>1.44</TaxAmount>"));
        // For the same range, UserDetail must answer byte for byte what TransactionDetail does.
        assertEquals(reply, send("<Action>UserDetail</Action>" + request));
    }

    @Test
    public void salesSumsPerItemType() throws Exception {
        String reply = send("<Action>Sales</Action>" + saleDay);
        // Quantities come out as doubles (2.0), while totals have two decimals.
        assertTrue(reply, reply.contains("<Name>FOOD</Name>\n     <Quantity>2.0</Quantity>\n     <Total>17.00</Total>"));
        assertTrue(reply, reply.contains("<Name>DRINK</Name>\n     <Quantity>1.0</Quantity>\n     <Total>2.00</Total>"));
    }

    @Test
    public void tenderSumsPerCodeWithDescription() throws Exception {
        String reply = send("<Action>Tender</Action>" + saleDay);
        assertTrue(reply, reply.contains("<Code>CASH</Code>\n     <Description>Cash</Description>\n     <Amount>10.00</Amount>"));
        assertTrue(reply, reply.contains("<Code>VISA</Code>\n     <Description>Visa</Description>\n     <Amount>10.44</Amount>"));
    }

    @Test
    public void getItemsListsItemsThenChoices() throws Exception {
        String reply = send("<Action>GetItems</Action>");
        assertTrue(reply, reply.contains("<Code>SODA</Code>\n  <Description>Soda</Description>\n  <Price1>2.00</Price1>\n  <Type>DRINK</Type>"));
        assertTrue(reply, reply.contains("<Code>BURGER</Code>"));
        // Items are listed before any Choice element, so FRIES appears ahead of the first choice.
        assertTrue(reply, reply.indexOf("<Code>FRIES</Code>") < reply.indexOf("<Choice>"));
        // Display carries the choice's button text, and Group, Required, Order, Cr and NoRepeat
        // come from the seeded choiceKeys row.
        assertTrue(reply, reply.contains("<Group>SIDES</Group>\n  <Required>true</Required>\n  <Order>1</Order>\n  <Display>Fries</Display>\n"
            + "  <Text>with fries</Text>\n  <Cr>false</Cr>\n  <NoRepeat>true</NoRepeat>\n  <ItemCode>FRIES</ItemCode>"));
    }

    @Test
    public void salesReportListsInvoices() throws Exception {
        // Called directly rather than over the socket, with a null second argument. The seeded
        // 12:30 sale time must come back in this long date format.
        String reply = new RequestHandler(program, null, databasePath).doSalesReport(saleDay);
        assertTrue(reply, reply.contains("<invoiceNumber>500</invoiceNumber>\n       <invoiceDate>December 01, 2026 12:30:00</invoiceDate>"));
    }

    @Test
    public void reportWithoutStartOrEndIsEmpty() throws Exception {
        // A request missing either Start or End gets an empty reply element and no rows.
        assertEquals("<reply></reply>\n\n", send("<Action>Sales</Action><End>1</End>"));
        assertEquals("<reply></reply>\n\n", send("<Action>TransactionDetail</Action><Start>1</Start>"));
    }

    @Test
    public void orderWritesLinesChoicesAndHeader() throws Exception {
        String number = orderNumber(order("new@example.com", "BURGER"));
        int key = Integer.parseInt(number);
        // The new header is stored under the order number as its key, on till WEB.
        assertEquals(1, count("Select * from apcshead where [Key] = ? and Ztill = 'WEB' and RemoteDisplay = TRUE", key));
        // The first line's key is the header key × 1000 + 1, e.g. 1500 → 1500001. This follows the
        // seed's 1000 → 1000001, and the order's choice text is stored under that key.
        assertEquals(1, count("Select * from ItemChoices where [Text] = 'no onions' and ItemKey = ?", key * 1000 + 1));
        // The chosen FRIES becomes its own line: 2 × 1.50 = 3.
        assertEquals(1, count("Select * from apcsitem where ItemID = 'FRIES' and RemoteDisplay = TRUE and Ext = 3 and HeadKey = ?", key));
        // the database's price stands, not the one the order names
        assertEquals(1, count("Select * from apcsitem where ItemID = 'BURGER' and Price = 8.5 and Ext = 17 and HeadKey = ?", key));
    }

    @Test
    public void ordersAtOnceGetTheirOwnNumbers() throws Exception {
        // A concurrent set collects the numbers from six simultaneous orders. A duplicate number,
        // or an order that failed and only printed its exception, leaves fewer than six.
        Set<String> numbers = ConcurrentHashMap.newKeySet();
        Thread[] orders = new Thread[6];
        for(int i = 0; i < orders.length; i++) {
            String email = "together" + i + "@example.com";
            orders[i] = new Thread(() -> {
                try {
                    numbers.add(orderNumber(order(email, "SODA")));
                } catch(Exception e) {
                    e.printStackTrace();
                }
            });
            orders[i].start();
        }
        for(Thread order : orders)
            order.join();
        assertEquals(numbers.toString(), orders.length, numbers.size());
    }

    @Test
    public void orderItemDetailShowsOpenOrdersOfTypesInRange() throws Exception {
        String number = orderNumber(order("detail@example.com", "BURGER"));
        // Types F..FOOD keep FOOD but drop SIDE, so the burger shows and its FRIES line does not.
        // Invoice number 0 marks the order as not yet invoiced.
        String reply = send("<Action>OrderItemDetail</Action>" + today() + "<FromType>F</FromType><ThruType>FOOD</ThruType>");
        assertTrue(reply, reply.contains("<TransactionNumber>" + number + "</TransactionNumber>\r\n   <InvoiceNumber>0</InvoiceNumber>\r\n"
            + "   <CustomerCode>detail@example.com</CustomerCode>\r\n   <LineItem>\r\n      <ItemCode>BURGER</ItemCode>"));
        assertFalse(reply, reply.contains("FRIES"));
        // the invoiced sale is no open order
        assertFalse(reply, send("<Action>OrderItemDetail</Action>" + saleDay + "<FromType>A</FromType><ThruType>Z</ThruType>").contains("<Invoice>"));
    }

    @Test
    public void unknownItemAnswersErrorTwoAndWritesNoHeader() throws Exception {
        String reply = order("unknown@example.com", "NOSUCH");
        assertTrue(reply, reply.contains("(error 2)"));
        // The reply still carries an order number, but no header row was written under it.
        assertEquals(0, count("Select * from apcshead where [Key] = ?", Integer.parseInt(orderNumber(reply))));
    }

    @Test
    public void customerEmailBecomesCodeAndIsFoundAgain() throws Exception {
        order("again@example.com", "BURGER");
        order("again@example.com", "BURGER");
        // The second order finds the customer by email instead of adding one, while each order
        // still writes its own header.
        assertEquals(1, count("Select * from customers where CustomerCode = ?", "again@example.com"));
        assertEquals(2, count("Select * from apcshead where CustomerCode = ?", "again@example.com"));
    }
}
