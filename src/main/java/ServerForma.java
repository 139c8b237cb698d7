/*
 * Builds the server window: host, port and DeltaTime fields with Connect and Disconnect buttons on
 * top, the job and station tables side by side, and a status log at the bottom. Connect builds a
 * MultiConnectionServer from the field text, the working directory, both tables with their models
 * and the parsed DeltaTime. It starts that thread and waits on its monitor before logging that it
 * listens. Disconnect logs whatever the current server's Disconnect returns. The server field
 * links the two buttons.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Prozor servera: pravi MultiConnectionServer sa poljem statusa i tabelama poslova i radnih
 * stanica, pokrece ga (Connect) i zaustavlja (Disconnect).
 */
public class ServerForma extends JFrame
{
    JTextField Host=new JTextField("127.0.0.1");
    JTextField Port=new JTextField("5000");
    JTextField DeltaTime=new JTextField("1000");
    JTextArea StatusTextArea=new JTextArea(10,60);
    DefaultTableModel TabelaPoslovaModel=new DefaultTableModel(new String[] {"Komanda","Id posla","Vreme","Status"},0);
    JTable TabelaPoslova=new JTable(TabelaPoslovaModel);
    DefaultTableModel TabelaStanicaModel=new DefaultTableModel(new String[] {"Id stanice","Status","Poslovi","Status posla"},0);
    JTable TabelaStanica=new JTable(TabelaStanicaModel);
    JButton Connect=new JButton("Connect");
    JButton Disconnect=new JButton("Disconnect");
    MultiConnectionServer server;

    public ServerForma()
    {
        super("Server");
        // One row of eight cells holds the three label and field pairs plus the two buttons.
        JPanel polja=new JPanel(new GridLayout(1,8));
        polja.add(new JLabel("Host"));
        polja.add(Host);
        polja.add(new JLabel("Port"));
        polja.add(Port);
        polja.add(new JLabel("DeltaTime (ms)"));
        polja.add(DeltaTime);
        polja.add(Connect);
        polja.add(Disconnect);
        JSplitPane tabele=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,new JScrollPane(TabelaPoslova),new JScrollPane(TabelaStanica));
        getContentPane().add(polja,BorderLayout.NORTH);
        getContentPane().add(tabele,BorderLayout.CENTER);
        getContentPane().add(new JScrollPane(StatusTextArea),BorderLayout.SOUTH);
        Connect.addActionListener(e -> Connect());
        // Before the first Connect the field is null, so only a notice is logged and no server
        // method is called.
        Disconnect.addActionListener(e -> StatusTextArea.append(server==null ? "\r\nNot connected yet" : server.Disconnect()));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        pack();
    }

    void Connect()
    {
        server=new MultiConnectionServer(Host.getText(),Port.getText(),StatusTextArea,new File(System.getProperty("user.dir")),
                TabelaPoslova,TabelaPoslovaModel,TabelaStanica,TabelaStanicaModel,Integer.parseInt(DeltaTime.getText()));
        // run() javlja notify() kada server slusa, pa se pokrece unutar synchronized bloka
        synchronized(server)
        {
            // start() runs inside the lock, so the thread cannot call notify before this thread is
            // waiting in wait(), which releases the lock.
            server.start();
            // Connect runs on the event thread, so the whole window is frozen until the server
            // notifies. An interrupt is swallowed and the listening message is still appended.
            try { server.wait(); } catch (InterruptedException e) {;}
        }
        StatusTextArea.append("\r\nServer: slusa na portu "+Port.getText());
    }

    public static void main(String[] args)
    {
        // The frame is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> new ServerForma().setVisible(true));
    }
}
