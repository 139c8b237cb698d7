/*
 * Runs a listening thread that binds a ServerSocket to the given port, starts the
 * RasporedjivacPoslova scheduler, and then accepts connections in a loop. Each connection is
 * wrapped in a MultiConnectionServerThread that shares this server's job list, workstation list,
 * table and status area. Disconnect, synchronized on this object, stops the loop, disconnects
 * every tracked connection thread and nulls the tracking list. The accept loop checks that list
 * under the same monitor, which is how a connection accepted during shutdown is closed instead of
 * started. After the loop ends, the socket is closed and the scheduler's working flag is cleared.
 */
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

public class MultiConnectionServer extends Thread
{
    public String host;
    public int port;
    /**
     * Becomes true only after the port is bound and false again on bind failure or when the accept
     * loop ends; Disconnect reads it to decide whether anything needs closing.
     */
    public volatile boolean Connected;
    public List MultiConnectionServerThreadList;
    public ServerSocket serverSocket;
    
    /**
     * Cleared by Disconnect from another thread; volatile so the accept loop sees the change on
     * its next pass.
     */
    private volatile boolean listening;
    JTextArea StatusTextArea;
    List joblist;
    File CurrentDir;
    JTable TabelaPoslova;
    DefaultTableModel TabelaPoslovaModel;
    RasporedjivacPoslova rasporedjivacPoslova;
    JTable TabelaStanica;
    DefaultTableModel TabelaStanicaModel;
    public List radneStanice;
    @Override
    public void run()
        {
         serverSocket = null;
         listening = true;
         
        // Created here rather than in the constructor, so a Disconnect that runs before run()
        // finds it null and skips the per-connection loop.
        MultiConnectionServerThreadList=new java.util.LinkedList(); 
         try {
             serverSocket = new ServerSocket(port);
             // The one-second timeout makes accept throw SocketTimeoutException every second; the
             // catch below continues, so the loop rechecks listening about once a second even with
             // no clients.
             serverSocket.setSoTimeout(1000);
             Connected=true;
             // Connected is set before the notify, so a thread waiting on this object sees true
             // once it wakes.
             synchronized(this) {this.notify();}
         } catch (IOException e) {
            Connected=false;
            System.err.println("Could not listen on port: "+port);
             // A bind failure ends the whole JVM with status -1, so nothing after this runs in
             // that case.
             System.exit(-1);
         }
         // The scheduler starts only after a successful bind, and only from this thread.
         rasporedjivacPoslova.start();
         MultiConnectionServerThread JednaKonekcija=null;
         Socket JedanSocket = null;
         while (listening) 
         { 
            try
            {  JedanSocket=serverSocket.accept();         
            }
            catch (Exception e)
             {                      
             continue;
             }
            // Every connection gets the same joblist, radneStanice and scheduler instances, so job
            // and station state is shared across all sockets.
            JednaKonekcija=new MultiConnectionServerThread(JedanSocket, StatusTextArea,joblist,CurrentDir,TabelaPoslova,rasporedjivacPoslova,radneStanice);
            synchronized(this)
            {   // Disconnect je vec iskljucio konekcije i ponistio listu
                // A null list means Disconnect has already run, so the just-accepted socket is
                // closed and the loop exits instead of starting a thread that would never be
                // tracked.
                if (MultiConnectionServerThreadList==null) { JednaKonekcija.Disconnect(); break; }
            JednaKonekcija.start();
             MultiConnectionServerThreadList.add(JednaKonekcija);
            }
                     
         }
         
         // This point is reached only after listening turns false or the list is found null.
         Connected=false;
         try
         {
         serverSocket.close();
         }
         catch (IOException e)
         {;}
          rasporedjivacPoslova.working=false;
           serverSocket=null;
        } 
    public MultiConnectionServer(String host,String port,JTextArea text,File CurrentDir,JTable TabelaPoslova, DefaultTableModel TabelaPoslovaModel,JTable TabelaStanica, DefaultTableModel TabelaStanicaModel, int DeltaTime)
    {
     this.host=host;
      radneStanice=new java.util.LinkedList();
      // A port string that is not a decimal integer makes parseInt throw NumberFormatException,
      // and no server is constructed.
      this.port=Integer.parseInt(port);
      Connected=false;      
      this.TabelaPoslova=TabelaPoslova;
      this.TabelaPoslovaModel=TabelaPoslovaModel;
      this.TabelaStanica=TabelaStanica;
      this.TabelaStanicaModel=TabelaStanicaModel;
        StatusTextArea=text;
        joblist=new java.util.LinkedList();
        // The scheduler receives the same job list and station list that connection threads later
        // fill, along with DeltaTime.
        rasporedjivacPoslova=new RasporedjivacPoslova(StatusTextArea,joblist,TabelaPoslova,TabelaPoslovaModel,TabelaStanica,TabelaStanicaModel,radneStanice,DeltaTime); 
        this.CurrentDir=CurrentDir;
        
    }
    /**
     * Returns "Not connected yet" if run() has not created a socket, "Disconnected" if the socket
     * is closed or never bound, and otherwise a line for each connection whose result differs,
     * followed by "\r\nDisconnected".
     */
    public synchronized String Disconnect()
    {   String ReturnString="";
        // Cleared before any check, so even the "Not connected yet" path stops an accept loop that
        // starts later.
        listening=false;
       if (serverSocket!=null)
       {  
           if (serverSocket.isClosed()) {Connected=false;return "Disconnected";} 
         if (!Connected) return "Disconnected";
         String rezultat="";
         // Each tracked thread's socket and streams are closed. A connection thread blocked in
         // readLine then gets an exception and leaves its own loop.
         if (MultiConnectionServerThreadList!=null)
         for (int i=0;i<MultiConnectionServerThreadList.size();i++)
         {  MultiConnectionServerThread JednaKonekcija=(MultiConnectionServerThread)MultiConnectionServerThreadList.get(i);
              if (JednaKonekcija!=null) 
                {
                  rezultat=JednaKonekcija.Disconnect();                                    
                  if (rezultat!="Disconnected")
                        ReturnString+="\r\nGreska pri iskljuciivanju konekcije "+Integer.toString(i)+rezultat;
                }
         }  
         // The accept loop treats a null list as the stop signal.
         MultiConnectionServerThreadList=null;
         listening=false;
         try 
         {
         // wait releases this monitor for up to two seconds, letting the accept loop enter its
         // synchronized block, see the null list and exit.
         wait(2000);
         }
         catch (InterruptedException e) {;}
 
                
         return ReturnString+"\r\nDisconnected";
         
       }
       return "Not connected yet";
    }
    
}
