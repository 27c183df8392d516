-- The tables of the point-of-sale program's Access database that RequestHandler reads or writes,
-- with just the columns it names, in Access types. Brackets hold reserved words and spaces.
CREATE TABLE apcscent (Trans LONG, TaxCode TEXT(10));
CREATE TABLE apcshead ([Key] LONG, InvNum LONG, DateEntered DATETIME, DateInvoiced DATETIME, CustomerCode TEXT(80), ServerId TEXT(20), DiscountItem TEXT(20), GuestCount INTEGER, Ztill TEXT(10), TaxCode TEXT(10), OrderID TEXT(80), RemoteDisplay YESNO);
CREATE TABLE apcsitem ([Key] LONG, HeadKey LONG, ItemID TEXT(20), Quantity DOUBLE, Price CURRENCY, List CURRENCY, Ext CURRENCY, Txbl YESNO, OrigPrice CURRENCY, [User] TEXT(20), TaxCode TEXT(10), Ztill TEXT(10), IType TEXT(20), ChgPri TEXT(1), Status TEXT(1), Sort TEXT(1), RemoteDisplay YESNO);
CREATE TABLE apcstend (Tran LONG, Code TEXT(10), Amount CURRENCY, ZTill TEXT(10), zNum LONG);
CREATE TABLE aptax ([Key] LONG, Tax CURRENCY);
CREATE TABLE aptndcd (Code TEXT(10), Description TEXT(50));
CREATE TABLE apinms ([Item ID] TEXT(20), [item description] TEXT(50), [description for sales] TEXT(50), [Sales Price 1] CURRENCY, [Item Type] TEXT(20), ChoiceGroup TEXT(20), [item tax type] INTEGER);
CREATE TABLE choiceKeys ([Group] TEXT(20), Required YESNO, [Order] INTEGER, ButtonText TEXT(30), [Text] TEXT(100), Cr YESNO, NoRepeat YESNO, ItemCode TEXT(20));
CREATE TABLE customers (CustomerCode TEXT(80), First TEXT(40), Last TEXT(40), Phone TEXT(20), BillTo1 TEXT(80), BillTo2 TEXT(80), BillTo3 TEXT(80), Email TEXT(80));
CREATE TABLE ItemChoices (ItemKey LONG, [Text] TEXT(255));
