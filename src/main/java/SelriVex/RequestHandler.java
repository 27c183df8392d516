/*
 * Serves one client connection: it reads a tagged text request that ends at a line holding
 * </Request>, picks an action from its <Action> element, and writes the reply back on the same
 * socket. Each report method opens its own database connection through getDatabaseConnection and
 * runs JDBC queries over the header, line, tender and item tables. It builds the reply as tagged
 * text and folds any failure into an <Exception> element. Tags are found with the plain string
 * searches getElement and getElementList, so elements must carry no attributes and must not nest
 * inside a same-name element. addWebOrder is the only method here that writes order rows: it
 * claims a transaction number under a class-wide lock, then inserts line, choice and header rows.
 */
package SelriVex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Runnable run once per accepted socket. The instance holds only the socket, a reference to the
 * owning server and the database path, so handlers on different threads share nothing through
 * their own fields. addWebOrder is the exception: it coordinates on the class object.
 */
public class RequestHandler implements Runnable
{
    /**
     * Owned by this handler. run closes it at the end of both the normal path and the failure
     * path.
     */
    Socket clientSocket;
    /**
     * Owning server. This class uses its logger, its done flag, handleException and getTrace,
     * which turns an exception into text for the <Exception> reply element.
     */
    ApNetPOSServer program;
    /**
     * Inserted as the DBQ value of the connection URL every time getDatabaseConnection is called.
     */
    String databasePath;

    /**
     * Only stores its arguments. No socket or database work happens until run is called.
     */
    public RequestHandler(ApNetPOSServer program, Socket socket, String dbPath)
    {
        this.databasePath = dbPath;
        this.program = program;
        this.clientSocket = socket;
    }

    /**
     * Reads one request, answers at most one action and closes the connection. An unknown or
     * missing Action gets no reply: the socket is simply closed.
     */
    public void run()
    {
        try
        {
            // Auto-flush is on, so each println is pushed to the socket without waiting for the
            // close.
            PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

            String inputLine;
            String requestText = "";
            boolean stillReading = true;

            // Reading stops at the first line that contains </Request>, or at end of stream. Lines
            // after that one are never read. Each line is rejoined with "\r\n", so tag text spread
            // over several lines still matches in getElement.
            while (stillReading && (inputLine = in.readLine()) != null) {
                requestText += inputLine + "\r\n";
                if (inputLine.indexOf("</Request>") >= 0)
                    stillReading = false;
            }

            // getElement returns "" when <Request> is absent or not closed. The quit and ping
            // checks then fail, no action matches, and the client gets no reply.
            String request = getElement("Request", requestText);

            program.logger.log("RequestHandler processing " + request);

            // Check for quit command: the whole request is quit
            if (request.trim().equals("quit")) {
                // System.exit ends the whole process at once. No reply is written and the socket
                // is not closed by this code.
                program.done = true;
                program.logger.log("Received quit command");
                System.exit(0);
            }

            // Check for ping - return listening...
            if (request.indexOf("ping") > -1) {
                // Processing does not stop here. A request whose text contains "ping" anywhere and
                // also has a valid Action gets the Listening reply followed by the action's reply.
                out.println("<Reply>Listening...</Reply>");
                out.flush();
            }

            // The following checks are separate ifs, not an else chain. Only one can match because
            // the action names differ. compareToIgnoreCase means "sales" and "SALES" both select
            // the Sales report.
            String action = getElement("Action", request);

            if (action.compareToIgnoreCase("X") == 0) {
                out.println(doXReport(request));
                out.flush();
            }

            if (action.compareToIgnoreCase("OrderItemDetail") == 0) {
                out.println(doOrderItemDetailReport(request));
                out.flush();
            }

            if (action.compareToIgnoreCase("InvoicedItemDetail") == 0) {
                out.println(doItemSalesDetailReport(request));
                out.flush();
            }

            if (action.compareToIgnoreCase("TransactionDetail") == 0) {
                out.println(doTransactionDetailReport(request));
                out.flush();
            }

            // UserDetail is answered by the same method as TransactionDetail. It takes the same
            // Start, End, FromType and ThruType elements and gives the same output.
            if (action.compareToIgnoreCase("UserDetail") == 0) {
                out.println(doTransactionDetailReport(request));
                out.flush();
            }

            if (action.compareToIgnoreCase("Sales") == 0) {
                out.println(doItemSalesReport(request));
                out.flush();
            }

            if (action.compareToIgnoreCase("Tender") == 0) {
                out.println(doTenderReport(request));
                out.flush();
            }

            // Unlike the report actions, this one inserts rows. Its reply carries the new order
            // number, or an error element.
            if (action.compareToIgnoreCase("Order") == 0) {
                out.println(addWebOrder(request));
                out.flush();
            }

            // getWebItems returns the reply as separate strings: "<reply>\n" first, then one per
            // item or choice, then "</reply>\n". Each string is printed on its own, and println
            // adds a line break after chunks that already end in "\n".
            if (action.compareToIgnoreCase("GetItems") == 0) {
                ArrayList items = getWebItems();
                int len = items.size();
                for (int i = 0; i < len; i++) {
                    String thisItem = (String) items.get(i);
                    out.println(thisItem);
                    out.flush();
                }
            }

            // The writer is closed before the reader and the socket, so anything still buffered is
            // flushed first.
            out.close();
            in.close();
            clientSocket.close();

            program.logger.log("RequestHandler exiting..." + request);
        }
        catch (Exception e) {
            // This also catches the NumberFormatException thrown when a report parses a
            // non-numeric Start or End. That parsing happens before each report's own try block,
            // so in that case the client gets no reply at all.
            program.handleException(e);
            try {
                clientSocket.close();
            }
            catch (Exception ex) {
                program.handleException(ex);
            }
        }
    }

    /**
     * Opens a new connection on every call. Each caller closes the connection it receives. getItem
     * also opens one per call, so the reports open one extra connection for every line item they
     * print.
     */
    public Connection getDatabaseConnection() throws Exception
    {
        try {
            // A failure to load the driver class is printed and then ignored. getConnection then
            // throws SQLException when no registered driver accepts the URL, and the caller
            // receives that exception.
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Connection con = null;

        // The connection URL names the ODBC driver for .mdb files and points DBQ at the configured
        // file path.
        String url = "jdbc:odbc:"
            + "DRIVER=Microsoft Access Driver (*.mdb);"
            + "DBQ=" + databasePath;

        con = DriverManager.getConnection(url);

        return con;
    }

    /**
     * Returns the text between the first <name> and the first </name>. It returns "" when the
     * start tag is missing or when the end tag does not come after it. The match is
     * case-sensitive.
     */
    public String getElement(String name, String xml)
    {
        String result = "";

        String startTag = "<" + name + ">";
        int startPos = xml.indexOf(startTag);
        if (startPos < 0)
            return "";

        String endTag = "</" + name + ">";
        // The end tag is searched from the start of the string, not from after the start tag. With
        // nested same-name elements, the first closing tag ends the match:
        // "<Item><Item>x</Item></Item>" yields "<Item>x".
        int endPos = xml.indexOf(endTag);
        if (endPos > startPos) {
            // The 2 covers the angle brackets of the start tag. For name "Code" and xml
            // "<Code>A1</Code>": startPos 0 becomes 6, endPos is 8, and the result is "A1".
            startPos += name.length() + 2;
            result = xml.substring(startPos, endPos);
        }

        return result;
    }

    /**
     * Returns the contents of every non-overlapping <name>...</name> pair, in document order. The
     * list is empty when no start tag exists.
     */
    public ArrayList getElementList(String name, String xml)
    {
        ArrayList resultList = new ArrayList();
        String result = "";

        String startTag = "<" + name + ">";
        int startPos = xml.indexOf(startTag);
        if (startPos < 0)
            return resultList;

        String endTag = "</" + name + ">";
        int endPos = xml.indexOf(endTag);

        // endPos > 0 stops the loop when the end tag is missing (-1), and also when it sits at
        // index 0, before any start tag could be.
        while (endPos > 0 && endPos > startPos) {
            startPos += name.length() + 2;
            result = xml.substring(startPos, endPos);
            resultList.add(result);

            // The next start tag is searched from the previous end tag, and the next end tag from
            // that start. For "<C>a</C><C>b</C>" the loop yields "a" (indices 3 to 4), then "b"
            // (11 to 12), then returns when no third "<C>" is found.
            startPos = xml.indexOf(startTag, endPos);
            if (startPos < 0)
                return resultList;

            endPos = xml.indexOf(endTag, startPos);
        }

        return resultList;
    }

    /**
     * Totals each tender code within each till, over the apcstend rows whose zNum is 0, and
     * returns <till> elements that hold <tenderTotal> children. Totals whose magnitude is 0.0001
     * or less are left out.
     */
    public String doXReport(String xml)
    {
        String result = "<reply>\n";

        String query, ztill, tcode, thisTill, code;
        double amount, thisAmount;
        DecimalFormat decimal;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            con = getDatabaseConnection();

            stmt = con.createStatement();

            // The ordering keeps all rows for one till together, and inside a till all rows for
            // one code together. The grouping logic below depends on this: it only compares each
            // row with the previous one.
            query = "Select * from apcstend where zNum = 0 order by [ztill], [code]";

            rs = stmt.executeQuery(query);

            ztill = "";
            tcode = "";
            // Two decimals with a leading minus for negatives. 1234.5 becomes "1234.50" and -3
            // becomes "-3.00".
            decimal = new DecimalFormat("####0.00;-####0.00");
            amount = 0.0;

            while (rs.next()) {
                code = rs.getString("code");
                // When a row's code differs from the running code, the finished total is written
                // before the running total is reset. A row with a null or empty code keeps adding
                // to the current group. For rows (T1,CASH,10), (T1,CHK,5), CASH 10.00 is written
                // when the CHK row arrives.
                if (code != null && code.length() > 0) {
                    if (code.compareToIgnoreCase(tcode) != 0 && tcode.length() > 0) {
                        if (amount > 0.0001 || amount < -0.0001)
                            result += "    <tenderTotal><code>" + tcode + "</code><amount>" + decimal.format(amount) + "</amount></tenderTotal>\n";
                        amount = 0.0;
                    }
                    tcode = code;
                }

                thisAmount = rs.getDouble("Amount");
                // A row with a null or empty till never opens a new till element. Its amount joins
                // whichever group is open.
                thisTill = rs.getString("ZTill");

                // Following code builds nested XML like:

                // <till>
                //     <name></name>
                //     <tenderTotal>
                //         <code></code>
                //         <amount></amount>
                //     </tenderTotal>
                // </till>

                if (thisTill != null && thisTill.length() > 0) {
                    // This handles a till change when the code stays the same, for example
                    // (T1,CASH,10) then (T2,CASH,3). The code check above writes nothing, so CASH
                    // 10.00 is written here, inside T1, before </till>.
                    if (ztill.compareToIgnoreCase(thisTill) != 0) {
                        if (ztill.length() > 0) {
                            if (tcode.length() > 0) {
                                if (amount > 0.0001 || amount < -0.0001)
                                    result += "<tenderTotal><code>" + tcode + "</code><amount>" + decimal.format(amount) + "</amount></tenderTotal>";
                                // After a till change the running code becomes the new row's code,
                                // and the total restarts at zero for the new till.
                                tcode = code;
                                amount = 0.0;
                            }
                            result += "</till>\n";
                        }
                        ztill = thisTill;
                        result += "<till><name>" + thisTill + "</name>";
                    }
                }

                // The amount is added after the group checks. That way the current row opens the
                // new group instead of being counted in the one just written.
                amount += thisAmount;
            }

            // The last group is never followed by a differing row, so its total and closing
            // </till> are written here after the loop.
            if (amount > 0.0001 || amount < -0.0001)
                result += "    <tenderTotal><code>" + tcode + "</code><amount>" + decimal.format(amount) + "</amount></tenderTotal>\n";
            if (ztill.length() > 0)
                result += "</till>\n";

        }
        catch (Exception e) {
            // Output built before the failure is kept, and the exception text follows it inside
            // the same reply.
            result += "<Exception>" + program.getTrace(e) + "</Exception>";
            handleException(e);
        }
        finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (con != null)
                    con.close();
            }
            catch (Exception e) {
                result += "<Exception>" + program.getTrace(e) + "</Exception>";
                handleException(e);
            }
        }

        result += "</reply>\n";

        return result;
    }

    /**
     * Lists the invoice number and invoice date of every apcshead row whose dateInvoiced lies
     * between Start and End. Start and End are epoch milliseconds. If either is missing, the reply
     * is an empty <reply></reply>.
     */
    public String doSalesReport(String xml)
    {
        Connection con = null;
        PreparedStatement stmt = null;

        String startText = getElement("Start", xml);
        String endText = getElement("End", xml);

        if (startText == null || startText.length() == 0)
            return "<reply></reply>\n";

        if (endText == null || endText.length() == 0)
            return "<reply></reply>\n";

        // The parsing sits outside the try block, so non-numeric text throws to the caller instead
        // of being reported in the reply.
        long startTime = Long.parseLong(startText);
        long endTime = Long.parseLong(endText);
        String result = "<reply>\n";
        String query;

        try {
            con = getDatabaseConnection();

            // Both bounds are inclusive, and the rows come back in invoice date order.
            query = "Select * from apcshead where dateInvoiced >= ? and dateInvoiced <= ? order by dateInvoiced";

            stmt = con.prepareStatement(query);
            Timestamp start = new Timestamp(startTime);
            Timestamp end = new Timestamp(endTime);

            stmt.setTimestamp(1, start);
            stmt.setTimestamp(2, end);

            ResultSet rs = stmt.executeQuery();
            DecimalFormat dollarFormat = new DecimalFormat("####0.00;-####0.00");
            // Produces dates such as "March 05, 2020 14:30:00", in 24-hour time and the JVM's
            // default locale and time zone.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss");

            while (rs.next()) {
                int invoiceNumber = rs.getInt("InvNum");
                Timestamp invoiceDate = rs.getTimestamp("DateInvoiced");

                result += "   <invoice>\n";
                result += "       <invoiceNumber>" + invoiceNumber + "</invoiceNumber>\n";
                result += "       <invoiceDate>" + dateFormatter.format(invoiceDate) + "</invoiceDate>\n";
                result += "   </invoice>\n";
            }
        }
        catch (Exception e) {
            result += "<Exception>" + program.getTrace(e) + "</Exception>";
            handleException(e);
        }
        finally {
            try {
                // Closing the statement also closes its open result set, as JDBC defines. That is
                // why rs has no close call of its own.
                if (stmt != null)
                    stmt.close();
                if (con != null)
                    con.close();
            }
            catch (Exception e) {
                result += "<Exception>" + program.getTrace(e) + "</Exception>";
                handleException(e);
            }
        }
        result += "</reply>\n";

        return result;
    }

    /**
     * Rounds to two decimal places with Math.round, which rounds halves toward positive infinity.
     * 1.256 gives 125.6, then 126, then 1.26. -0.125 gives -12.5, then -12, then -0.12.
     */
    public double roundDouble(double source)
    {
        long number = Math.round(source * 100);
        double result = number / 100.0;
        return result;
    }

    /**
     * For each apcshead row entered between Start and End whose invoice number is null or 0, lists
     * the lines whose IType lies in the FromType..ThruType range. Each such head becomes one
     * <Invoice> element.
     */
    public String doOrderItemDetailReport(String xml)
    {
        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement detailStmt = null;

        String startText = getElement("Start", xml);
        String endText = getElement("End", xml);

        if (startText == null || startText.length() == 0)
            return "<reply></reply>\n";

        if (endText == null || endText.length() == 0)
            return "<reply></reply>\n";

        // A missing FromType gives "", which every type passes. A missing ThruType gives "", which
        // only an empty type passes. A request without ThruType therefore lists only lines whose
        // IType is null or empty.
        String fromType = getElement("FromType", xml);
        String thruType = getElement("ThruType", xml);

        long startTime = Long.parseLong(startText);
        long endTime = Long.parseLong(endText);
        // A StringBuffer collects the reply here, where the other reports use repeated String
        // concatenation. The output format is unaffected.
        StringBuffer result = new StringBuffer("<reply>\n");
        String query;

        try {
            con = getDatabaseConnection();

            // Heads are selected by DateEntered, while the other reports use dateInvoiced.
            // addWebOrder sets DateEntered on the heads it inserts.
            query = "Select * from apcshead where DateEntered >= ? and DateEntered <= ? order by DateEntered";

            stmt = con.prepareStatement(query);
            Timestamp start = new Timestamp(startTime);
            Timestamp end = new Timestamp(endTime);

            stmt.setTimestamp(1, start);
            stmt.setTimestamp(2, end);

            ResultSet rs = stmt.executeQuery();
            DecimalFormat decimal = new DecimalFormat("####0.00;-####0.00");

            // The statement is prepared once and run again for each head. Re-executing it closes
            // the result set from the previous head, as JDBC defines.
            String detailQuery = "Select * from apcsitem where headKey = ? order by ItemID";
            detailStmt = con.prepareStatement(detailQuery);

            while (rs.next()) {
                boolean selected = false;
                int transaction = rs.getInt("key");

                detailStmt.setInt(1, transaction);
                ResultSet detailRs = detailStmt.executeQuery();

                int invoiceNumber = rs.getInt("InvNum");
                // wasNull refers to the column read just before it. An SQL NULL InvNum therefore
                // counts as 0 and the head stays eligible.
                if (rs.wasNull())
                    invoiceNumber = 0;

                String customerCode = rs.getString("CustomerCode");
                if (rs.wasNull())
                    customerCode = "";

                while (detailRs.next()) {
                    String name = detailRs.getString("IType");
                    if (detailRs.wasNull())
                        name = "";
                    // The range check is inclusive, case-insensitive and lexicographic. With
                    // FromType "B" and ThruType "D", "c" passes. "Drinks" fails because it sorts
                    // after "D": it is longer and has the same first letter.
                    if (name.compareToIgnoreCase(fromType) >= 0 && name.compareToIgnoreCase(thruType) <= 0) {

                        // Only heads with invoice number 0 contribute lines. For any other head,
                        // selected stays false and nothing is written for it.
                        if (invoiceNumber == 0) {
                            // The <Invoice> header is written at the first matching line. A head
                            // with no matching lines leaves nothing in the reply.
                            if (selected == false) {
                                result.append("<Invoice>\r\n");
                                result.append("   <TransactionNumber>" + transaction + "</TransactionNumber>\r\n");
                                result.append("   <InvoiceNumber>" + invoiceNumber + "</InvoiceNumber>\r\n");
                                result.append("   <CustomerCode>" + customerCode + "</CustomerCode>\r\n");
                                selected = true;
                            }
                            double quantity = detailRs.getDouble("Quantity");
                            double price = detailRs.getDouble("Price");
                            double total = detailRs.getDouble("Ext");

                            result.append("   <LineItem>\r\n");

                            String itemCode = detailRs.getString("ItemID");
                            if (detailRs.wasNull())
                                itemCode = "";
                            result.append("      <ItemCode>" + itemCode + "</ItemCode>\r\n");

                            // Each line calls getItem, which opens and closes its own database
                            // connection. A missing item still produces a line, with a fixed
                            // placeholder description.
                            Item thisItem = getItem(itemCode);
                            String description = (thisItem != null) ? thisItem.description : "Item not found in local database";
                            result.append("      <ItemDescription>" + description + "</ItemDescription>\r\n");

                            result.append("      <ItemType>" + name + "</ItemType>\r\n");
                            result.append("      <ItemQuantity>" + decimal.format(quantity) + "</ItemQuantity>\r\n");
                            result.append("      <ItemPrice>" + decimal.format(price) + "</ItemPrice>\r\n");
                            result.append("      <ItemTotal>" + decimal.format(total) + "</ItemTotal>\r\n");

                            result.append("   </LineItem>\r\n");

                        }
                    }
                }
                // The closing tag is written only when the header was opened, so the elements stay
                // balanced.
                if (selected)
                    result.append("</Invoice>\r\n");
            }

        }
        catch (Exception e) {
            result.append("<Exception>" + program.getTrace(e) + "</Exception>");
            handleException(e);
        }
        finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (detailStmt != null)
                    detailStmt.close();
                if (con != null)
                    con.close();
            }
            catch (Exception e) {
                result.append("<Exception>" + program.getTrace(e) + "</Exception>");
                handleException(e);
            }
        }
        result.append("</reply>\n");

        return result.toString();
    }

    /**
     * Lists the lines in the FromType..ThruType range for every head invoiced between Start and
     * End, whatever its invoice number. Each line also carries its user and the head's invoice
     * date.
     */
    public String doItemSalesDetailReport(String xml)
    {
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        ResultSet detailRs = null;
        PreparedStatement detailStmt = null;

        String startText = getElement("Start", xml);
        String endText = getElement("End", xml);

        if (startText == null || startText.length() == 0)
            return "<reply></reply>\n";

        if (endText == null || endText.length() == 0)
            return "<reply></reply>\n";

        String fromType = getElement("FromType", xml);
        String thruType = getElement("ThruType", xml);

        long startTime = Long.parseLong(startText);
        long endTime = Long.parseLong(endText);
        String result = "<reply>\n";
        String query;

        try {
            con = getDatabaseConnection();

            query = "Select * from apcshead where dateInvoiced >= ? and dateInvoiced <= ? order by dateInvoiced";

            stmt = con.prepareStatement(query);
            Timestamp start = new Timestamp(startTime);
            Timestamp end = new Timestamp(endTime);

            stmt.setTimestamp(1, start);
            stmt.setTimestamp(2, end);

            rs = stmt.executeQuery();
            DecimalFormat decimal = new DecimalFormat("####0.00;-####0.00");

            String detailQuery = "Select * from apcsitem where headKey = ? ";
            detailStmt = con.prepareStatement(detailQuery);

            while (rs.next()) {
                boolean selected = false;
                int transaction = rs.getInt("key");

                detailStmt.setInt(1, transaction);
                detailRs = detailStmt.executeQuery();

                int invoiceNumber = rs.getInt("InvNum");
                if (rs.wasNull())
                    invoiceNumber = 0;

                String customerCode = rs.getString("CustomerCode");
                if (rs.wasNull())
                    customerCode = "";

                Timestamp date = rs.getTimestamp("DateInvoiced");

                while (detailRs.next()) {
                    String name = detailRs.getString("IType");
                    if (detailRs.wasNull())
                        name = "";
                    // Same inclusive, case-insensitive type range as in doOrderItemDetailReport.
                    // Missing FromType or ThruType elements act as "".
                    if (name.compareToIgnoreCase(fromType) >= 0 && name.compareToIgnoreCase(thruType) <= 0) {

                        if (selected == false) {
                            result += "<Invoice>\r\n";
                            result += "   <TransactionNumber>" + transaction + "</TransactionNumber>\r\n";
                            result += "   <InvoiceNumber>" + invoiceNumber + "</InvoiceNumber>\r\n";
                            result += "   <CustomerCode>" + customerCode + "</CustomerCode>\r\n";
                            selected = true;
                        }
                        double quantity = detailRs.getDouble("Quantity");
                        double price = detailRs.getDouble("Price");
                        double total = detailRs.getDouble("Ext");
                        String user = detailRs.getString("User");
                        if (detailRs.wasNull())
                            user = "";

                        result += "   <LineItem>\r\n";

                        String itemCode = detailRs.getString("ItemID");
                        if (detailRs.wasNull())
                            itemCode = "";
                        result += "      <ItemCode>" + itemCode + "</ItemCode>\r\n";

                        // When the item lookup fails, the line keeps its code, type and date, but
                        // its quantity, price, total and user are left empty rather than taken
                        // from the row.
                        Item thisItem = getItem(itemCode);
                        if (thisItem != null) {
                            result += "      <ItemDescription>" + thisItem.description + "</ItemDescription>\r\n";
                            result += "      <ItemType>" + name + "</ItemType>\r\n";
                            result += "      <ItemQuantity>" + decimal.format(quantity) + "</ItemQuantity>\r\n";
                            result += "      <ItemPrice>" + decimal.format(price) + "</ItemPrice>\r\n";
                            result += "      <ItemTotal>" + decimal.format(total) + "</ItemTotal>\r\n";
                            result += "      <User>" + user + "</User>\r\n";
                            // Timestamp.toString gives the form "yyyy-mm-dd hh:mm:ss.f...". A null
                            // DateInvoiced prints as "null".
                            result += "      <Date>" + date + "</Date>\r\n";
                        } else {
                            result += "      <ItemDescription>" + "Item not found in local database" + "</ItemDescription>\r\n";
                            result += "      <ItemType>" + name + "</ItemType>\r\n";
                            result += "      <ItemQuantity>" + "" + "</ItemQuantity>\r\n";
                            result += "      <ItemPrice>" + "" + "</ItemPrice>\r\n";
                            result += "      <ItemTotal>" + "" + "</ItemTotal>\r\n";
                            result += "      <User>" + "" + "</User>\r\n";
                            result += "      <Date>" + date + "</Date>\r\n";
                        }

                        result += "   </LineItem>\r\n";
                    }
                }
                if (selected)
                    result += "</Invoice>\r\n";
            }

        }
        catch (Exception e) {
            result += "<Exception>" + program.getTrace(e) + "</Exception>";
            handleException(e);
        }
        finally {
            try {
                // Only the detail result set from the last head is still held here. Earlier ones
                // were closed when detailStmt ran again.
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (detailRs != null)
                    detailRs.close();
                if (detailStmt != null)
                    detailStmt.close();
                if (con != null)
                    con.close();
            }
            catch (Exception e) {
                result += "<Exception>" + program.getTrace(e) + "</Exception>";
                handleException(e);
            }
        }
        result += "</reply>\n";

        return result;
    }

    /**
     * Builds one <Invoice> per head invoiced between Start and End that has at least one line in
     * the type range. Each invoice carries header data, tender, line items, line totals, the
     * summed tax and the discount amount.
     */
    public String doTransactionDetailReport(String xml)
    {
        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement detailStmt = null;
        PreparedStatement tenderStmt = null;
        PreparedStatement taxStmt = null;
        ResultSet rs = null;
        ResultSet detailRs = null;
        ResultSet tenderRs = null;
        ResultSet taxRs = null;

        String startText = getElement("Start", xml);
        String endText = getElement("End", xml);

        if (startText == null || startText.length() == 0)
            return "<reply></reply>\n";

        if (endText == null || endText.length() == 0)
            return "<reply></reply>\n";

        String fromType = getElement("FromType", xml);
        String thruType = getElement("ThruType", xml);

        long startTime = Long.parseLong(startText);
        long endTime = Long.parseLong(endText);
        String result = "<reply>\n";
        String query;

        try {
            con = getDatabaseConnection();
            // Code-to-description pairs from aptndcd are loaded once per report, on the same
            // connection, and looked up for each invoice's tender.
            Hashtable tenderCodes = getTenderCodes(con);

            query = "Select * from apcshead where dateInvoiced >= ? and dateInvoiced <= ? order by dateInvoiced";
            stmt = con.prepareStatement(query);

            Timestamp start = new Timestamp(startTime);
            Timestamp end = new Timestamp(endTime);

            stmt.setTimestamp(1, start);
            stmt.setTimestamp(2, end);

            rs = stmt.executeQuery();
            DecimalFormat decimal = new DecimalFormat("####0.00;-####0.00");
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM dd, yyyy");
            SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm:ss a");

            String detailQuery = "Select * from apcsitem where headKey = ?";
            detailStmt = con.prepareStatement(detailQuery);

            String tenderQuery = "Select * from apcstend where Tran = ?";
            tenderStmt = con.prepareStatement(tenderQuery);

            // The tax rows are matched on Key equal to the head's key, and each head's tax is
            // summed into taxAmount.
            String taxQuery = "Select * from aptax where Key = ?";
            taxStmt = con.prepareStatement(taxQuery);

            while (rs.next()) {
                double totalAmount = 0;
                double taxableTotal = 0;
                double nonTaxableTotal = 0;
                double discountAmount = 0.0;

                boolean selected = false;
                int transaction = rs.getInt("key");

                detailStmt.setInt(1, transaction);
                detailRs = detailStmt.executeQuery();

                int invoiceNumber = rs.getInt("InvNum");
                if (rs.wasNull())
                    invoiceNumber = 0;

                String customerCode = rs.getString("CustomerCode");
                if (rs.wasNull())
                    customerCode = "";

                Timestamp date = rs.getTimestamp("DateInvoiced");

                // A null ServerId is not replaced, so it prints as "null" in TransactionUser.
                String transactionUser = rs.getString("ServerId");

                String discountItem = rs.getString("DiscountItem");
                if (rs.wasNull())
                    discountItem = "";

                int guestCount = rs.getInt("GuestCount");
                // A null GuestCount is reported as 1, not as 0.
                if (rs.wasNull())
                    guestCount = 1;

                String tenderCode = "";
                String tenderDescription = "";

                double taxAmount = 0.0;
                taxStmt.setInt(1, transaction);
                taxRs = taxStmt.executeQuery();
                // The tax is summed over all of the head's tax rows, whatever the type filter
                // selects. It is reported even when only some lines pass the filter.
                while (taxRs.next()) {
                    taxAmount += taxRs.getDouble("Tax");
                }

                while (detailRs.next()) {
                    String name = detailRs.getString("IType");
                    if (detailRs.wasNull())
                        name = "";

                    if (name.compareToIgnoreCase(fromType) >= 0 && name.compareToIgnoreCase(thruType) <= 0) {

                        if (selected == false) {
                            selected = true;
                            result += "<Invoice>\r\n";
                            result += "   <TransactionNumber>" + transaction + "</TransactionNumber>\r\n";
                            result += "   <InvoiceNumber>" + invoiceNumber + "</InvoiceNumber>\r\n";
                            result += "   <CustomerCode>" + customerCode + "</CustomerCode>\r\n";
                            // A null DateInvoiced makes format throw. The report then ends with
                            // the exception element after the output built so far.
                            result += "   <TransactionDate>" + dateFormatter.format(date) + "</TransactionDate>\r\n";
                            result += "   <TransactionTime>" + timeFormatter.format(date) + "</TransactionTime>\r\n";
                            result += "   <TransactionUser>" + transactionUser + "</TransactionUser>\r\n";
                            result += "   <GuestCount>" + guestCount + "</GuestCount>\r\n";

                            // Get the tender used to pay for this transaction
                            tenderStmt.setInt(1, transaction);
                            tenderRs = tenderStmt.executeQuery();
                            // The tender query runs only once per head, because it sits inside the
                            // first-match block. A code with no entry in tenderCodes gives a null
                            // description, which prints as "null".
                            while (tenderRs.next()) {
                                // The last tender found is the one reported
                                tenderCode = tenderRs.getString("Code");

                                if (tenderCodes != null)
                                    tenderDescription = (String) tenderCodes.get(tenderCode);
                            }
                            result += "   <TransactionTender>" + tenderDescription + "</TransactionTender>\r\n";
                        }
                        double quantity = detailRs.getDouble("Quantity");
                        double price = detailRs.getDouble("Price");
                        double total = detailRs.getDouble("Ext");
                        // Txbl decides which of the two subtotals the line joins. A null Txbl
                        // reads as false, so such lines count as non-taxable.
                        boolean taxable = detailRs.getBoolean("Txbl");

                        String user = detailRs.getString("User");
                        if (detailRs.wasNull())
                            user = "";

                        result += "   <LineItem>\r\n";

                        String itemCode = detailRs.getString("ItemID");
                        if (detailRs.wasNull())
                            itemCode = "";
                        result += "      <ItemCode>" + itemCode + "</ItemCode>\r\n";

                        // Lines whose ItemID equals the head's DiscountItem, ignoring case, add
                        // their Ext to the discount. This happens before the item lookup, so the
                        // discount also counts lines whose item is missing.
                        if (!discountItem.isEmpty() && discountItem.equalsIgnoreCase(itemCode)) {
                            discountAmount += total;
                        }
                        Item thisItem = getItem(itemCode);
                        if (thisItem != null) {
                            result += "      <ItemDescription>" + thisItem.description + "</ItemDescription>\r\n";
                            result += "      <ItemType>" + name + "</ItemType>\r\n";
                            result += "      <ItemQuantity>" + decimal.format(quantity) + "</ItemQuantity>\r\n";
                            result += "      <ItemPrice>" + decimal.format(price) + "</ItemPrice>\r\n";
                            result += "      <ItemTotal>" + decimal.format(total) + "</ItemTotal>\r\n";
                            result += "      <User>" + user + "</User>\r\n";
                            result += "      <Date>" + date + "</Date>\r\n";

                            // Add in this line item to compute totals
                            totalAmount += (quantity * price);
                            if (taxable)
                                taxableTotal += (quantity * price);
                            else
                                nonTaxableTotal += (quantity * price);
                        } else {
                            result += "      <ItemDescription>" + "Item not found in local database" + "</ItemDescription>\r\n";
                            result += "      <ItemType>" + name + "</ItemType>\r\n";
                            result += "      <ItemQuantity>" + "" + "</ItemQuantity>\r\n";
                            result += "      <ItemPrice>" + "" + "</ItemPrice>\r\n";
                            result += "      <ItemTotal>" + "" + "</ItemTotal>\r\n";
                            result += "      <User>" + "" + "</User>\r\n";
                            result += "      <Date>" + date + "</Date>\r\n";
                        }

                        result += "   </LineItem>\r\n";
                    }
                }
                if (selected) {
                    // The totals come after the line items, inside the same <Invoice>.
                    // DiscountAmount is not passed through the decimal format, so -2.5 prints as
                    // "-2.5".
                    result += "   <TransactionTotal>" + decimal.format(totalAmount) + "</TransactionTotal>\r\n";
                    result += "   <TaxableTotal>" + decimal.format(taxableTotal) + "</TaxableTotal>\r\n";
                    result += "   <NonTaxableTotal>" + decimal.format(nonTaxableTotal) + "</NonTaxableTotal>\r\n";
                    result += "   <TaxAmount>" + decimal.format(taxAmount) + "</TaxAmount>\r\n";
                    result += "   <DiscountAmount>" + discountAmount + "</DiscountAmount>\r\n";
                    result += "</Invoice>\r\n";
                }
            }

        }
        catch (Exception e) {
            result += "<Exception>" + program.getTrace(e) + "</Exception>";
            handleException(e);
        }
        finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (detailRs != null)
                    detailRs.close();
                if (detailStmt != null)
                    detailStmt.close();
                if (tenderRs != null)
                    tenderRs.close();
                if (tenderStmt != null)
                    tenderStmt.close();
                if (taxRs != null)
                    taxRs.close();
                if (taxStmt != null)
                    taxStmt.close();
                if (con != null)
                    con.close();
            }
            catch (Exception e) {
                result += "<Exception>" + program.getTrace(e) + "</Exception>";
                handleException(e);
            }
        }
        result += "</reply>\n";

        return result;
    }

    /**
     * Groups every line of the heads invoiced between Start and End by IType, with no type filter,
     * and reports each type's quantity and total.
     */
    public String doItemSalesReport(String xml)
    {
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        ResultSet detailRs = null;
        PreparedStatement detailStmt = null;

        String startText = getElement("Start", xml);
        String endText = getElement("End", xml);

        if (startText == null || startText.length() == 0)
            return "<reply></reply>\n";

        if (endText == null || endText.length() == 0)
            return "<reply></reply>\n";

        long startTime = Long.parseLong(startText);
        long endTime = Long.parseLong(endText);
        DecimalFormat qtyFormat = new DecimalFormat("####0.0;-####0.0");
        DecimalFormat totalFormat = new DecimalFormat("####0.00;-####0.00");
        String result = "<reply>\n";
        String query;

        try {
            con = getDatabaseConnection();

            query = "Select * from apcshead where dateInvoiced >= ? and dateInvoiced <= ? order by dateInvoiced";
            stmt = con.prepareStatement(query);

            Timestamp start = new Timestamp(startTime);
            Timestamp end = new Timestamp(endTime);

            stmt.setTimestamp(1, start);
            stmt.setTimestamp(2, end);

            rs = stmt.executeQuery();

            String detailQuery = "Select * from apcsitem where headKey = ? ";
            detailStmt = con.prepareStatement(detailQuery);

            // The key is the IType, with null read as "". Each line's quantity and Ext are rounded
            // to cents before they are merged.
            Hashtable summary = new Hashtable();

            while (rs.next()) {
                int transaction = rs.getInt("key");

                detailStmt.setInt(1, transaction);
                detailRs = detailStmt.executeQuery();

                while (detailRs.next()) {
                    String name = detailRs.getString("IType");
                    if (detailRs.wasNull())
                        name = "";
                    double quantity = detailRs.getDouble("Quantity");
                    double total = detailRs.getDouble("Ext");

                    // The first line of a type creates its entry. Later lines of that type are
                    // handed to the stored entry's addItemType.
                    ItemType thisItemType = (ItemType) summary.get(name);
                    if (thisItemType == null) {
                        summary.put(name, new ItemType(name, roundDouble(quantity), roundDouble(total)));
                    } else {
                        thisItemType.addItemType(new ItemType(name, roundDouble(quantity), roundDouble(total)));
                    }
                }
            }

            // Hashtable.values() has no defined order, so the types are not sorted by name or
            // amount in the reply.
            ArrayList typesList = new ArrayList(summary.values());

            int len = typesList.size();
            for (int i = 0; i < len; i++) {
                ItemType thisItemType = (ItemType) typesList.get(i);
                result += "  <ItemType>\n";
                result += "     <Name>" + thisItemType.name + "</Name>\n";
                // Quantities get one decimal (12.34 becomes "12.3") and totals get two.
                result += "     <Quantity>" + qtyFormat.format(thisItemType.quantity) + "</Quantity>\n";
                result += "     <Total>" + totalFormat.format(thisItemType.total) + "</Total>\n";
                result += "  </ItemType>\n";
            }

        }
        catch (Exception e) {
            result += "<Exception>" + program.getTrace(e) + "</Exception>";
            handleException(e);
        }
        finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (detailRs != null)
                    detailRs.close();
                if (detailStmt != null)
                    detailStmt.close();
                if (con != null)
                    con.close();
            }
            catch (Exception e) {
                result += "<Exception>" + program.getTrace(e) + "</Exception>";
                handleException(e);
            }
        }
        result += "</reply>\n";

        return result;
    }

    /**
     * Groups the apcstend rows of the heads invoiced between Start and End by tender Code. It
     * reports each code with its aptndcd description and its summed Amount, rounded per row to
     * cents.
     */
    public String doTenderReport(String xml)
    {
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        ResultSet detailRs = null;
        PreparedStatement detailStmt = null;
        PreparedStatement tenderStmt = null;
        ResultSet tenderRs = null;

        String startText = getElement("Start", xml);
        String endText = getElement("End", xml);

        if (startText == null || startText.length() == 0)
            return "<reply></reply>\n";

        if (endText == null || endText.length() == 0)
            return "<reply></reply>\n";

        long startTime = Long.parseLong(startText);
        long endTime = Long.parseLong(endText);
        DecimalFormat totalFormat = new DecimalFormat("####0.00;-####0.00");
        String result = "<reply>\n";
        String query;

        try {
            con = getDatabaseConnection();

            query = "Select * from apcshead where dateInvoiced >= ? and dateInvoiced <= ? order by dateInvoiced";
            stmt = con.prepareStatement(query);

            Timestamp start = new Timestamp(startTime);
            Timestamp end = new Timestamp(endTime);

            stmt.setTimestamp(1, start);
            stmt.setTimestamp(2, end);

            rs = stmt.executeQuery();

            String detailQuery = "Select * from apcstend where Tran = ? ";
            detailStmt = con.prepareStatement(detailQuery);
            // The description lookup runs once for every tender row, not once per code. An unknown
            // code, or a null Description, gives "".
            tenderStmt = con.prepareStatement("Select * from aptndcd where code = ?");

            Hashtable summary = new Hashtable();

            while (rs.next()) {
                int transaction = rs.getInt("key");

                detailStmt.setInt(1, transaction);
                detailRs = detailStmt.executeQuery();

                while (detailRs.next()) {
                    String name = detailRs.getString("Code");
                    if (detailRs.wasNull())
                        name = "";

                    // Get the description of this tender code
                    tenderStmt.setString(1, name);
                    tenderRs = tenderStmt.executeQuery();

                    String description = "";
                    if (tenderRs.next())
                        description = tenderRs.getString("Description");

                    if (description == null)
                        description = "";
                    double total = detailRs.getDouble("Amount");

                    Tender thisTender = (Tender) summary.get(name);
                    if (thisTender == null) {
                        // The first row of a code creates its entry. Later rows go to the stored
                        // entry's addTender; like the summary order, the merge is decided there.
                        summary.put(name, new Tender(name, description, roundDouble(total)));
                    } else {
                        thisTender.addTender(new Tender(name, description, roundDouble(total)));
                    }
                }

                // Close and null out for the next time around. this ensures no stale objects
                if (detailRs != null)
                    detailRs.close();
                detailRs = null;
            }

            ArrayList tenderList = new ArrayList(summary.values());

            int len = tenderList.size();
            for (int i = 0; i < len; i++) {
                Tender thisTender = (Tender) tenderList.get(i);
                result += "  <Tender>\n";
                result += "     <Code>" + thisTender.code + "</Code>\n";
                result += "     <Description>" + thisTender.description + "</Description>\n";
                result += "     <Amount>" + totalFormat.format(thisTender.amount) + "</Amount>\n";
                result += "  </Tender>\n";
            }

        }
        catch (Exception e) {
            result += "<Exception>" + program.getTrace(e) + "</Exception>";
            handleException(e);
        }
        finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (detailRs != null)
                    detailRs.close();
                if (detailStmt != null)
                    detailStmt.close();
                if (tenderRs != null)
                    tenderRs.close();
                if (tenderStmt != null)
                    tenderStmt.close();
                if (con != null)
                    con.close();
            }
            catch (Exception e) {
                result += "<Exception>" + program.getTrace(e) + "</Exception>";
                handleException(e);
            }
        }
        result += "</reply>\n";

        return result;
    }

    /**
     * Returns the reply as a list of strings: "<reply>\n", one <Item> per apinms row, one <Choice>
     * per choiceKeys row, then "</reply>\n". run writes each string separately.
     */
    public ArrayList getWebItems()
    {
        Connection con = null;
        Statement itemsStmt = null;
        ResultSet itemsRs = null;
        Statement choicesStmt = null;
        ResultSet choicesRs = null;

        DecimalFormat totalFormat = new DecimalFormat("####0.00;-####0.00");
        ArrayList result = new ArrayList();

        result.add("<reply>\n");

        String query;

        try {
            con = getDatabaseConnection();

            query = "Select * from apinms";

            itemsStmt = con.createStatement();
            itemsRs = itemsStmt.executeQuery(query);

            while (itemsRs.next()) {
                String thisResult = "";
                String code = itemsRs.getString("Item ID");
                String description = itemsRs.getString("item description");

                // wasNull refers to "item description", the column read just before, and the ||
                // test skips length() when it is null. A null or empty description falls back to
                // "description for sales".
                if (itemsRs.wasNull() || description.length() == 0)
                    description = itemsRs.getString("description for sales");

                double price1 = itemsRs.getDouble("Sales Price 1");

                String type = itemsRs.getString("Item Type");
                String choiceGroup = itemsRs.getString("ChoiceGroup");

                thisResult += "<Item>\n";
                thisResult += "  <Code>" + code + "</Code>\n";
                thisResult += "  <Description>" + description + "</Description>\n";
                thisResult += "  <Price1>" + totalFormat.format(price1) + "</Price1>\n";
                thisResult += "  <Type>" + type + "</Type>\n";
                thisResult += "  <ChoiceGroup>" + choiceGroup + "</ChoiceGroup>\n";
                thisResult += "</Item>\n";
                result.add(thisResult);
            }

            // Now get the choice items
            query = "Select * from choiceKeys order by Group";

            choicesStmt = con.createStatement();
            choicesRs = choicesStmt.executeQuery(query);

            while (choicesRs.next()) {
                String thisResult = "";
                String group = choicesRs.getString("Group");
                if (choicesRs.wasNull())
                    group = "";

                // By JDBC rules, a NULL Required, Cr or NoRepeat reads as false and a NULL Order
                // reads as 0. Only the string columns are replaced with "".
                boolean required = choicesRs.getBoolean("Required");
                int order = choicesRs.getInt("Order");

                String display = choicesRs.getString("ButtonText");
                if (choicesRs.wasNull())
                    display = "";

                String text = choicesRs.getString("Text");
                if (choicesRs.wasNull())
                    text = "";

                boolean cr = choicesRs.getBoolean("Cr");
                boolean noRepeat = choicesRs.getBoolean("NoRepeat");

                String itemCode = choicesRs.getString("ItemCode");
                if (choicesRs.wasNull())
                    itemCode = "";

                thisResult += "<Choice>\n";
                thisResult += "  <Group>" + group + "</Group>\n";
                thisResult += "  <Required>" + required + "</Required>\n";
                thisResult += "  <Order>" + order + "</Order>\n";
                thisResult += "  <Display>" + display + "</Display>\n";
                thisResult += "  <Text>" + text + "</Text>\n";
                thisResult += "  <Cr>" + cr + "</Cr>\n";
                thisResult += "  <NoRepeat>" + noRepeat + "</NoRepeat>\n";
                thisResult += "  <ItemCode>" + itemCode + "</ItemCode>\n";
                thisResult += "</Choice>\n";
                result.add(thisResult);
            }

        }
        catch (Exception e) {
            // Failures produce no <Exception> element here. The list still ends with "</reply>\n",
            // so the client receives whatever items were built before the failure.
            handleException(e);
        }
        finally {
            try {
                if (itemsRs != null)
                    itemsRs.close();
                if (choicesRs != null)
                    choicesRs.close();
                if (itemsStmt != null)
                    itemsStmt.close();
                if (choicesStmt != null)
                    choicesStmt.close();
                if (con != null)
                    con.close();
            }
            catch (Exception e) {
                handleException(e);
            }
        }
        result.add("</reply>\n");

        return result;
    }

    /**
     * Looks up one apinms row by its exact Item ID. It returns null when no row matches and also
     * when any database error occurs, so callers cannot tell these cases apart.
     */
    public Item getItem(String code)
    {
        Item result = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet itemsRs = null;

        String query;

        try {
            con = getDatabaseConnection();
            query = "Select * from apinms where [Item ID] = ?";

            stmt = con.prepareStatement(query);
            stmt.setString(1, code);
            itemsRs = stmt.executeQuery();

            if (itemsRs.next()) {
                String itemCode = itemsRs.getString("Item ID");
                String description = itemsRs.getString("item description");
                // Same description fallback as in getWebItems.
                if (itemsRs.wasNull() || description.length() == 0)
                    description = itemsRs.getString("description for sales");
                double price1 = itemsRs.getDouble("Sales Price 1");
                String type = itemsRs.getString("Item Type");
                String choiceGroup = itemsRs.getString("ChoiceGroup");
                int taxType = itemsRs.getInt("item tax type");
                // Only tax type 0 counts as taxable. A NULL tax type reads as 0 through getInt, so
                // it also counts as taxable.
                boolean taxable = (taxType == 0);
                // Sales Price 1 is passed in both price positions. The choice item lines in
                // addWebOrder read both price and list from these.
                result = new Item(itemCode, description, price1, price1, type, taxable);
            }
        }
        catch (Exception e) {
            handleException(e);
        }
        finally {
            try {
                if (itemsRs != null)
                    itemsRs.close();
                if (stmt != null)
                    stmt.close();
                if (con != null)
                    con.close();
            }
            catch (Exception e) {
                handleException(e);
            }
        }

        return result;
    }

    /**
     * Finds the customer whose email matches the Email element and returns its CustomerCode. When
     * none matches, it inserts a new customer whose code is the email itself. On failure it
     * returns "".
     */
    public String getCustomerCode(String xml)
    {
        String result = "";
        String email = getElement("Email", xml);

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement custStmt = null;

        try {
            con = getDatabaseConnection();

            String query = "Select * from customers where email = ?";

            stmt = con.prepareStatement(query);
            stmt.setString(1, email);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // A customer that is found has no fields updated from the request.
                result = rs.getString("CustomerCode");
            } else {
                // Add the customer to the customer table
                query = "Insert into customers (\"CustomerCode\",\"First\",\"Last\",\"Phone\",\"BillTo1\",\"BillTo2\",\"BillTo3\",\"Email\") values (?,?,?,?,?,?,?,?)";

                custStmt = con.prepareStatement(query);

                String name = getElement("Name", xml);
                name = name.trim();
                int firstEnd = name.indexOf(' ');
                String first = "";
                String last = "";
                // The name is split at its first space after trimming, and the last name keeps
                // that space. "Ann Lee" gives "Ann" and " Lee". A single word such as "Cher" has
                // no space, so both parts stay empty.
                if (firstEnd > 0) {
                    first = name.substring(0, firstEnd);
                    last = name.substring(firstEnd);
                }
                // The email doubles as the new CustomerCode. Later orders with the same email then
                // find this row.
                custStmt.setString(1, email);

                custStmt.setString(2, first);
                custStmt.setString(3, last);

                String phone = getElement("Phone", xml);
                custStmt.setString(4, phone);

                String address = getElement("Address", xml);
                custStmt.setString(5, address);

                String address2 = getElement("Address2", xml);
                custStmt.setString(6, address2);

                String city = getElement("City", xml);
                String state = getElement("State", xml);
                String zip = getElement("Zip", xml);

                // Joined as "city, state zip": "Springfield", "IL", "62701" gives "Springfield, IL
                // 62701". Missing elements leave only the separators, ",  ".
                String billTo3 = city + ", " + state + " " + zip;
                custStmt.setString(7, billTo3);
                custStmt.setString(8, email);

                custStmt.executeUpdate();

                // The result is set only after the insert succeeds. A failed insert leaves "".
                result = email;
            }
        }
        catch (Exception e) {
            handleException(e);
        }
        finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (custStmt != null)
                    custStmt.close();
                if (con != null)
                    con.close();
            }
            catch (Exception e) {
                handleException(e);
            }
        }

        return result;
    }

    /**
     * Turns a <WebOrder> into database rows. It claims the next transaction number and registers
     * the customer, then checks that every item exists. Only then does it insert the line rows,
     * the choice rows and the header, in that order. The reply carries the order number, or an
     * error.
     */
    public String addWebOrder(String xml)
    {
        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement detailStmt = null;
        PreparedStatement choicesStmt = null;
        PreparedStatement choiceItemStmt = null;
        Statement centStmt = null;
        ResultSet centRs = null;

        String query;

        long transaction = 0;
        String taxCode = "";

        String result = "<reply>\n";

        try {
            con = getDatabaseConnection();

            query = "Select * from apcscent";

            centStmt = con.createStatement();

            // Get the next transaction number, one order at a time
            synchronized (RequestHandler.class) {
                // The lock is the class object, so it serializes number claims only between
                // handlers in this process. The read of Trans and its update both happen inside
                // the lock. The Update has no where clause, so every apcscent row receives the new
                // number.
                centRs = centStmt.executeQuery(query);
                if (centRs.next()) {
                    transaction = centRs.getInt("Trans");
                    result += "<OrderNumber>" + transaction + "</OrderNumber>\n";
                    taxCode = centRs.getString("TaxCode");
                    String update = "Update apcscent set Trans = " + (transaction + 1);
                    centStmt.executeUpdate(update);
                } else {
                    // Returning from inside the try still runs the finally block, which closes the
                    // statement and the connection.
                    result += "<Error>The system encountered a problem at the location database (error 1)</Error>";
                    return result + "</reply>\n";
                }
            }

            // Start to add the new transaction into the local database tables
            String webOrderXml = getElement("WebOrder", xml);

            // The customer is looked up, or created, before the items are checked. A rejected
            // order can still leave a new customer row behind.
            String webCustomer = getElement("WebCustomer", webOrderXml);
            String customerCode = getCustomerCode(webCustomer);

            ArrayList items = getElementList("Item", webOrderXml);
            // now check to be sure all the items exist in the database

            boolean itemsFound = true;
            // First pass: each <Code> is checked with getItem, which opens a connection per item.
            // Inserts begin only after every code has been found.
            int len = items.size();
            for (int i = 0; i < len; i++) {
                String itemXml = (String) items.get(i);
                String code = getElement("Code", itemXml);
                Item item = getItem(code);
                if (item == null)
                    itemsFound = false;
            }
            // By this point the transaction number has already been advanced. A rejected order
            // uses up that number, and its reply carries both the number and the error.
            if (itemsFound == false)
                result += "<Error>The system encountered a problem at the location database (error 2)</Error>";

            // An order with no <Item> elements inserts nothing. Its reply holds only the order
            // number.
            if (itemsFound == true && len > 0) {
                // Insert the item detail rows
                query = "Insert into apcsitem (\"Key\",\"HeadKey\",\"ItemID\",\"Quantity\",\"Price\",\"List\",\"Ext\",\"Txbl\",\"OrigPrice\",\"User\",\"TaxCode\",\"Ztill\",\"IType\",\"ChgPri\",\"Status\",\"Sort\") values (?,?,?,?,?,?,?,?,?,?,?,?,?,' ',' ',' ')";
                // The last three columns of each line row are filled with a single space.
                detailStmt = con.prepareStatement(query);
                // Same insert as for ordinary lines, plus RemoteDisplay set to TRUE for rows that
                // come from chosen extra items.
                String choiceItemQuery = "Insert into apcsitem (\"Key\",\"HeadKey\",\"ItemID\",\"Quantity\",\"Price\",\"List\",\"Ext\",\"Txbl\",\"OrigPrice\",\"User\",\"TaxCode\",\"Ztill\",\"IType\",\"ChgPri\",\"Status\",\"Sort\",\"RemoteDisplay\") values (?,?,?,?,?,?,?,?,?,?,?,?,?,' ',' ',' ',TRUE)";
                choiceItemStmt = con.prepareStatement(choiceItemQuery);

                query = "Insert into ItemChoices (\"ItemKey\",\"Text\") values (?,?)";
                choicesStmt = con.prepareStatement(query);

                // One counter numbers both the ordinary lines and the choice item lines of the
                // order, so their keys never repeat within a transaction.
                int nextKey = 1;
                for (int i = 0; i < len; i++) {
                    String itemXml = (String) items.get(i);
                    // Key is transaction × 1000 + counter. For transaction 42, the first line gets
                    // 42001, its two choice items get 42002 and 42003, and the next line gets
                    // 42004. The int cast keeps the value only while this stays within int range.
                    long itemKey = (transaction * 1000) + nextKey++;
                    detailStmt.setInt(1, (int) itemKey);
                    detailStmt.setInt(2, (int) transaction);
                    String code = getElement("Code", itemXml);
                    Item item = getItem(code);
                    if (item != null) {
                        detailStmt.setString(3, code);
                        String qText = getElement("Quantity", itemXml);
                        double quantity = 1.0;
                        // A missing Quantity means 1. Non-numeric text throws
                        // NumberFormatException, which the outer catch reports after the rows
                        // inserted so far.
                        if (qText != null & qText.length() > 0)
                            quantity = Double.parseDouble(qText);
                        detailStmt.setDouble(4, quantity);

                        // The line takes the item's price from the database, as its choice items do
                        double price = item.price;

                        // Price, list and original price all receive the database price, and Ext
                        // is price times quantity.
                        detailStmt.setDouble(5, price);
                        detailStmt.setDouble(6, price);
                        detailStmt.setDouble(7, price * quantity);
                        detailStmt.setBoolean(8, item.taxable);
                        detailStmt.setDouble(9, price);
                        detailStmt.setString(10, "WebOrders");
                        detailStmt.setString(11, taxCode);
                        detailStmt.setString(12, "WEB");
                        detailStmt.setString(13, item.itemType);
                        detailStmt.executeUpdate();

                        // Write any choices the user made for this item
                        String choices = getElement("Choices", itemXml);
                        if (choices != null && choices.length() > 0) {
                            // Choice text longer than 255 characters is cut to its first 255
                            // before it is stored against the line's key.
                            if (choices.length() > 255)
                                choices = choices.substring(0, 255);

                            choicesStmt.setInt(1, (int) itemKey);
                            choicesStmt.setString(2, choices);
                            choicesStmt.executeUpdate();
                        }

                        // Each <ChoiceItem> element holds an item code. A code not found in apinms
                        // is skipped without any error in the reply.
                        ArrayList choiceItemsList = getElementList("ChoiceItem", itemXml);

                        int choiceItemsLen = choiceItemsList.size();

                        for (int c = 0; c < choiceItemsLen; c++) {
                            String choiceItemCode = (String) choiceItemsList.get(c);
                            if (choiceItemCode != null) {
                                Item choiceItem = getItem(choiceItemCode);

                                if (choiceItem != null) {
                                    // The choice line takes the next key from the shared counter
                                    // and gets its own price, list and tax flag from the database.
                                    itemKey = (transaction * 1000) + nextKey++;
                                    choiceItemStmt.setInt(1, (int) itemKey);
                                    choiceItemStmt.setInt(2, (int) transaction);
                                    choiceItemStmt.setString(3, choiceItemCode);
                                    // A choice item uses its parent line's quantity.
                                    choiceItemStmt.setDouble(4, quantity);
                                    choiceItemStmt.setDouble(5, choiceItem.price);
                                    choiceItemStmt.setDouble(6, choiceItem.list);
                                    choiceItemStmt.setDouble(7, choiceItem.price * quantity);
                                    choiceItemStmt.setBoolean(8, choiceItem.taxable);
                                    choiceItemStmt.setDouble(9, choiceItem.price);
                                    choiceItemStmt.setString(10, "WebOrders");
                                    choiceItemStmt.setString(11, taxCode);
                                    choiceItemStmt.setString(12, "WEB");
                                    choiceItemStmt.setString(13, choiceItem.itemType);
                                    choiceItemStmt.executeUpdate();
                                }
                            }
                        }
                    }
                }
                // The header row is inserted after all of its lines. A failure while inserting the
                // lines therefore leaves lines without a header.
                if (itemsFound) {
                    // Insert the order header row
                    query = "Insert into apcshead (\"Key\",\"DateEntered\",\"Ztill\",\"TaxCode\",\"CustomerCode\",\"OrderID\",\"RemoteDisplay\") values (?,?,?,?,?,?,?)";
                    stmt = con.prepareStatement(query);
                    stmt.setInt(1, (int) transaction);
                    // DateEntered is the server's current time. That is the column
                    // doOrderItemDetailReport filters on. InvNum is not written here.
                    Timestamp now = new Timestamp(new Date().getTime());
                    stmt.setTimestamp(2, now);
                    stmt.setString(3, "WEB");
                    stmt.setString(4, taxCode);
                    stmt.setString(5, customerCode);

                    // OrderID is the full Name element of the web customer.
                    String orderId = getElement("Name", webCustomer);
                    stmt.setString(6, orderId);
                    stmt.setBoolean(7, true);
                    stmt.executeUpdate();
                }
            }
        }
        catch (Exception e) {
            // Auto-commit is never turned off, so rows inserted before the failure stay in the
            // database.
            result += "<Exception>" + program.getTrace(e) + "</Exception>";
            handleException(e);
        }
        finally {
            try {
                if (centRs != null)
                    centRs.close();
                if (centStmt != null)
                    centStmt.close();
                if (stmt != null)
                    stmt.close();
                if (choiceItemStmt != null)
                    choiceItemStmt.close();
                if (detailStmt != null)
                    detailStmt.close();
                if (choicesStmt != null)
                    choicesStmt.close();
                if (con != null)
                    con.close();
            }
            catch (Exception e) {
                result += "<Exception>" + program.getTrace(e) + "</Exception>";
                handleException(e);
            }
        }
        result += "</reply>\n";

        return result;
    }

    /**
     * Maps every aptndcd Code to its Description, with a null description stored as "". It uses
     * the caller's connection and leaves that connection open.
     */
    public Hashtable getTenderCodes(Connection con) throws Exception
    {
        Hashtable result = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            result = new Hashtable();

            String query = "Select * from aptndcd order by code";
            statement = con.prepareStatement(query);

            resultSet = statement.executeQuery();

            while (resultSet.next()) {
                String code = resultSet.getString("Code");
                String description = resultSet.getString("Description");
                if (resultSet.wasNull())
                    description = "";
                result.put(code, description);
            }
        }
        catch (Exception e) {
            // Errors are rethrown, not handled. In doTransactionDetailReport they land in the
            // catch block that writes the <Exception> element.
            throw e;
        }
        finally {
            try {
                if (resultSet != null)
                    resultSet.close();
                if (statement != null)
                    statement.close();
            }
            catch (Exception e) {
                throw e;
            }
        }
        return result;
    }

    /**
     * Passes every exception in this class to the owning server's handler, so all failures are
     * logged in one place.
     */
    private void handleException(Exception e)
    {
        program.handleException(e);
    }
}
