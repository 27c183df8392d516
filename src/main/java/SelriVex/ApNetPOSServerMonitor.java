/*
 * Shows a window with a scrolling text area for status messages and a Stop Server button. Other
 * code sets its title and writes lines to it through output. Stopping by the button or by closing
 * the window ends the whole process with status 0.
 */
package SelriVex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ApNetPOSServerMonitor extends JFrame {
    
    /** Creates new form ApNetPOSServerMonitor */
    public ApNetPOSServerMonitor() {
        initComponents();
    }
    
    private void initComponents() {
        mainPanel = new JPanel();
        serverPanelScroll = new JScrollPane();
        serverPanel = new JTextArea();
        stopButton = new JButton();

        // Closing the frame exits the application, so the monitor window lives exactly as long as
        // the server.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationByPlatform(true);
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        // After pack, this preferred size of the scroll pane, not the text area's rows and
        // columns, sets the window's size.
        serverPanelScroll.setPreferredSize(new Dimension(500, 500));

        serverPanel.setColumns(20);
        serverPanel.setRows(5);
        serverPanelScroll.setViewportView(serverPanel);

        mainPanel.add(serverPanelScroll);

        stopButton.setText("Stop Server");
        stopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                stopButtonActionPerformed(evt);
            }
        });

        mainPanel.add(stopButton);

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        pack();
    }
    
    private void stopButtonActionPerformed(ActionEvent evt) {
        stopServer();
    }
    
    private void formWindowClosed(WindowEvent evt) {
        stopServer();
    }
    
    
    /**
     * Opens a standalone monitor on the event dispatch thread, with no server behind it.
     */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new ApNetPOSServerMonitor().setVisible(true);
            }
        });
    }
    
    public void output(String output) {
        // Each message becomes one line ending in a carriage return and line feed.
        serverPanel.append(output + "\r\n");
    }
    
    public void setMonitorTitle(String title) {
        this.setTitle(title);
    }    
    
    public void stopServer() {
        // Exits the whole process at once; running request threads end with it.
        System.exit(0);
    }
    
    // Variables declaration - do not modify
    private JPanel mainPanel;
    private JTextArea serverPanel;
    private JScrollPane serverPanelScroll;
    private JButton stopButton;
    // End of variables declaration
    
}
