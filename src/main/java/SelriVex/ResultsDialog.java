/*
 * A dialog with a scrolling editor pane that displays HTML; the server uses it to show the station
 * login reply when login fails. Text is set directly with setPageText or loaded from a URL with
 * setUrl, and getHtml reads back what the pane holds. When made modal, it blocks the caller of
 * setVisible until it is closed.
 */
package SelriVex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLEditorKit;

public class ResultsDialog extends JDialog {
    
    /** Creates new form ResultsDialog */
    public ResultsDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        this.setTitle("POS Net Server Login Results");
    }
    
    public void setPageText(String text) {
        // The kit and content type are both set before setText, because the text is parsed with
        // whichever kit is active when it is set.
        textPage.setEditorKit(new HTMLEditorKit());   // need this so not shown as straight text
        textPage.setContentType("text/html");
        textPage.setText(text);        
    }
    
    public String getHtml() {
        // After HTML text is set, this returns the pane's document written back out as HTML, which
        // may differ in form from the text given.
        return textPage.getText();
    }
    
    public void setUrl(URL page) {
        try {
            textPage.setPage(page);            
        }
        catch(Exception e) {
            // Any loading failure leaves only the word "exception" in the pane.
            textPage.setText("exception");
        }
    }
    
    private void initComponents() {
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        textPage = new JEditorPane();

        // Closing disposes of the dialog instead of exiting, so the caller continues once
        // setVisible returns.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        jPanel1.setLayout(new BorderLayout());

        jPanel1.setPreferredSize(new Dimension(700, 300));
        jScrollPane1.setViewportView(textPage);

        jPanel1.add(jScrollPane1, BorderLayout.CENTER);

        getContentPane().add(jPanel1, BorderLayout.CENTER);

        pack();
    }    
    
    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Shows an empty modal dialog for a standalone run.
                new ResultsDialog(new JFrame(), true).setVisible(true);
            }
        });
    }
    
    
    // Variables declaration - do not modify
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JEditorPane textPage;
    // End of variables declaration
    
}
