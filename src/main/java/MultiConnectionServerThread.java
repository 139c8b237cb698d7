/*
 * Serves one accepted socket with a line-based text protocol. It first asks for the connection
 * type, allowing 20 seconds for the reply. A "Tip konekcije stanica" peer gets a random nonzero ID
 * that no registered RadnaStanica uses, sends three integers, and is registered as a RadnaStanica
 * that wraps this thread; run then returns and leaves the socket open. A "Tip konekcije klijent"
 * peer gets a command loop for submitting a job with uploaded files, aborting a job that is still
 * Ready, and fetching a finished job's last file. Files travel as a decimal character count line,
 * then that many characters, then a marker line that the other side answers.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.swing.JTable;

class MultiConnectionServerThread extends Thread 
{
    public  Socket socket = null;
    public javax.swing.JTextArea StatusTextArea;  
    public  PrintWriter out;
    public  BufferedReader in;
    File CurrentDir;
    String TipKonekcije;
    
    /**
     * Static, so every constructor overwrites it and all instances share the list passed to the
     * most recent one.
     */
    public static List joblist;   
    
    public RasporedjivacPoslova rasporedjivacPoslova;
    
    
    /**
     * Static as well, so the constructor's assignment through this changes the table seen by every
     * instance.
     */
    public   static JTable TabelaPoslova;
    List radneStanice;
    /**
     * Set to false by the error handlers in run; this class never reads it.
     */
    boolean Running;
    public MultiConnectionServerThread(Socket socket, javax.swing.JTextArea text,List li,File CurrentDir,JTable TabelaPoslova,RasporedjivacPoslova rasporedjivacPoslova,List RadneStanice) 
    {
        super("MultiConnectionServerThread");
        this.socket = socket;         
        StatusTextArea=text; 
        joblist=li;
        Running=true;
        this.TabelaPoslova=TabelaPoslova;
        this.rasporedjivacPoslova=rasporedjivacPoslova;
        this.radneStanice=RadneStanice;
        this.CurrentDir=CurrentDir;
       
    }
    
    
    public void run()
    {
        try 
        {
                        
            out = new PrintWriter(socket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));                         
            // The 20-second limit applies only to the type reply; a timeout throws
            // SocketTimeoutException, an IOException, which the second catch handles by
            // disconnecting.
            socket.setSoTimeout(20000);
            out.println("Posalji tip konekcije");
            
            TipKonekcije=in.readLine();
            // Zero removes the timeout, so later reads in the client loop and by RadnaStanica can
            // block indefinitely.
            socket.setSoTimeout(0);
          if ("Tip konekcije stanica".equals(TipKonekcije))
            {
                     // Draws values in [0, Integer.MAX_VALUE), skips 0, and repeats until no
                     // registered station has the value; the loop ends when unique is set to
                     // false.
                     boolean unique=true;
                     int  newId=0;
                     while (unique)
                     {   newId=(int)(Math.random()*Integer.MAX_VALUE);                        
                         boolean postoji=false;
                         if (newId==0) continue;
                         for (int k=0;k<radneStanice.size();k++)
                            if (((RadnaStanica)radneStanice.get(k)).Identification==newId)
                                 {postoji=true; break;}
                         if (!postoji)
                             unique=false;
                     }
                     out.println(Integer.toString(newId)); 
                     StatusTextArea.append("\r\nServer: stanici je dodeljen id "+Integer.toString(newId)); 
                     // The station sends three lines in fixed order: its characteristics, its
                     // characteristics toward other stations, and a free port, each parsed as a
                     // decimal int.
                     int karakteristike=Integer.parseInt(in.readLine());
                     StatusTextArea.append("\r\nStation: karakteristike su "+Integer.toString(karakteristike)); 
                     int karakteristikeKaOstalimStanicama=Integer.parseInt(in.readLine());
                     StatusTextArea.append("\r\nStation: karakteristike ka ostalim stanicama su "+Integer.toString(karakteristikeKaOstalimStanicama)); 
                     int Port=Integer.parseInt(in.readLine());
                     StatusTextArea.append("\r\nStation: slobodni port je "+Integer.toString(Port)); 
                    // The station gets this thread, so its socket and streams stay open for
                    // RadnaStanica to use after run returns.
                    radneStanice.add(new RadnaStanica(this,StatusTextArea,radneStanice,newId,karakteristike,karakteristikeKaOstalimStanicama,Port));   
                    // Marks the station table as changed for the scheduler.
                    rasporedjivacPoslova.TabelaStanicaChanged=true;
                    return;
             }
          // ******************************** KRAJ TIP KONEKCIJE STANICA

        }
        catch (java.net.SocketException e)
        {
           StatusTextArea.append("\r\nServer: konekcija nema odgovora "+e.getMessage());   
           Disconnect();
           return;
        }
        catch (IOException e1)
        {
           StatusTextArea.append("\r\nIOException trebalo bi exit: "+e1.getMessage());    
           Disconnect();
          return;
        }
        
        
        // Any other type string skips this block and goes straight to closing the streams and
        // socket below.
        if ("Tip konekcije klijent".equals(TipKonekcije))
        {

        
       try
        {
        
        while (true) 
        {
            StatusTextArea.append("\r\n\r\nServer ceka komandu klijenta");
            /* 1 command receiving */
            String KomandnaRec = in.readLine();
            
            // If the peer closes the stream, readLine returns null and this call throws
            // NullPointerException, which the final catch handles and which ends the session.
            if (KomandnaRec.equals("Disconnect"))                
                
                {  
                   break;
                }    
            StatusTextArea.append("\r\n\r\nClient: "+KomandnaRec);               
            
            
            // The submission sequence is: command line, file-name count, that many names, upload
            // count, then each upload as a name followed by the transfer, and finally "Poslat
            // posao".
            if (KomandnaRec.equalsIgnoreCase("Poslacu Job"))
            {
                Job job=new Job(joblist);
                job.Komande=in.readLine();
                StatusTextArea.append("\r\n\r\nClient:  Komanda posla je "+job.Komande);               
                 int i=Integer.parseInt(in.readLine());
                StatusTextArea.append("\r\nClient: Broj fajlova je "+Integer.toString(i));               
                for (int j=0;j<i;j++)
                    {  job.Fajlovi.add(in.readLine());
                       StatusTextArea.append("\r\n"+job.Fajlovi.get(job.Fajlovi.size()-1));               
                    }
                // pravi nasumican ID posla
                     boolean unique=true;
                     // The ID is drawn the same way as station IDs, but checked against the job
                     // list, and it also names the job's directory under CurrentDir.
                     int  newId=0;
                     while (unique)
                     {   newId=(int)(Math.random()*Integer.MAX_VALUE);                        
                         boolean postoji=false;
                         StatusTextArea.append("\r\n"+Integer.toString(newId));    
                         if (newId==0) continue;
                         for (int k=0;k<joblist.size();k++)
                            if (((Job)joblist.get(k)).Identification==newId)
                                 {postoji=true; break;}
                         if (!postoji)
                             unique=false;
                     }
                    new File(CurrentDir, Integer.toString(newId)).mkdir(); 
                    job.Identification=newId;
                    // Any transfer that does not return "Downloaded" throws IOException, which
                    // ends the whole client session rather than only this job.
                    i=Integer.parseInt(in.readLine());
                    StatusTextArea.append("\r\nClient: Broj fajlova za downloadovanje "+Integer.toString(i));                           
                    job.FajloviZaUpload=i;                   
                    for (int j=0;j<i;j++)
                    {
                        String ImeFajla=in.readLine();
                        StatusTextArea.append("\r\nClient: Uploadovanje fajla "+ImeFajla);                        
                        String result=NetworkDownloadFile(out, in,new File(CurrentDir,Integer.toString(job.Identification)), ImeFajla,StatusTextArea);   
                        StatusTextArea.append("\r\nNetwork download file: "+result);                                               
                        if (!result.equals("Downloaded"))                         
                            throw new IOException(result);
                    }
                    // Any reply other than "Poslat posao" drops the job without adding it to the
                    // list; the created directory and uploaded files stay on disk.
                    String result=in.readLine();
                    StatusTextArea.append("\r\nClient: "+result);   
                   if (!result.equals("Poslat posao")) continue;
                   out.println("Primljen posao");
                            // ako je sve u redu treba dodati poslu u listu poslova 
                           
                   synchronized(joblist)
                   { joblist.add(job); }

                   // The client receives the job ID after the "Primljen posao" line, and needs it
                   // for later Abort and result requests.
                   out.println(Integer.toString(job.Identification));                               
                   // The job is already in the list with a null status, so GetReadyJob skips it
                   // until this assignment runs.
                   job.Status="Ready";
                   Calendar c=Calendar.getInstance();
                   SimpleDateFormat simple=new SimpleDateFormat("HH:mm:ss");
                   job.Vreme=simple.format(c.getTime());
                    rasporedjivacPoslova.TabelaPoslovaChanged=true;
                   StatusTextArea.append("\r\nServer: Primljen posao");                               
                }
            // ******************* KRAJ POSALJI POSAO ********************//
            if (KomandnaRec.equalsIgnoreCase("Abort"))
            {
                // The search runs over the whole list and keeps the last matching index, and i is
                // reset from j because the loop leaves i equal to the list size.
                int x=Integer.parseInt(in.readLine());
                StatusTextArea.append("\r\n\r\nClient: Abort posao sa identifikacionim brojem "+ Integer.toString(x));                     
                boolean foundjob=false;
                int i=0;
                int j=0;
                synchronized(joblist)
                {
                for (i=0;i<joblist.size();i++)
                    if (((Job)joblist.get(i)).Identification==x)
                    {   foundjob=true;
                        j=i;
                    }
                i=j;
                if (!foundjob)
                    { out.println("Nije pronadjen"); 
                        StatusTextArea.append("\r\nServer:  Nije pronadjen posao");    
                        continue;
                      } 
                Job tempJob=(Job)joblist.get(i);
                // Only a status exactly equal to "Ready" (case-sensitive) allows removal; any
                // other status is reported back and the job stays.
                if (!tempJob.Status.equals("Ready"))
                    {
                         out.println("Status posla nije Ready");
                         StatusTextArea.append("\r\nServer:  Status posla nije Ready");    
                         continue;
                    } 
                 // Removal happens inside the joblist lock, as does submission.
                 joblist.remove(tempJob);    
                 out.println("Posao je ponisten");    
                    StatusTextArea.append("\r\nServer: Posao je ponisten");    
                   rasporedjivacPoslova.TabelaPoslovaChanged=true;
                }
            }// ********************** KRAJ ABORT POSLA ****************************
           
            if (KomandnaRec.equalsIgnoreCase("Posalji rezultate"))
            {
                // The lookup matches the Abort search but does not lock joblist; the client first
                // receives the job's status line.
                int x=Integer.parseInt(in.readLine());
                StatusTextArea.append("\r\n\r\nClient: Identifikacioni broj je "+ Integer.toString(x));                     
                boolean foundjob=false;
                int i=0;
                int j=0;
                for (i=0;i<joblist.size();i++)
                    if (((Job)joblist.get(i)).Identification==x)
                    {   foundjob=true;
                        j=i;
                    }
                i=j;
                
                if (!foundjob)
                    { out.println("Nije pronadjen"); 
                        StatusTextArea.append("\r\nServer:  Nije pronadjen posao");    
                        continue;
                      } 
                out.println(((Job)joblist.get(i)).Status);
                StatusTextArea.append("\r\nServer: Status posla je "+((Job)joblist.get(i)).Status);    
                // For a "Done" job, only the last name in Fajlovi is sent, read from the job's
                // directory; for example, Fajlovi [a.txt, b.txt] sends b.txt.
                if (((Job)joblist.get(i)).Status.equalsIgnoreCase("Done"))
                        {
                          String result=NetworkUploadFile(out,in, new File(CurrentDir,Integer.toString(((Job)joblist.get(i)).Identification)),(String)((Job)joblist.get(i)).Fajlovi.get(((Job)joblist.get(i)).Fajlovi.size()-1),StatusTextArea);   
                          StatusTextArea.append("\r\nNetwork upload file: "+result);                                      
                          if (!result.equals("Uploaded")) throw new IOException(result);
                         }               
            }// ********************** KRAJ POSALJI REZULTATE ****************************
          
        }
        } catch (SocketException e) 
        { StatusTextArea.append("\r\nSocketException: "+e.getMessage());    
          // Each handler logs the message, marks the thread as not running and falls through to
          // the close block below.
          Running=false; 
        }
        catch (IOException e) 
        { StatusTextArea.append("\r\nIOException: "+e.getMessage());    
          Running=false; 
         }
         catch (Exception e) 
        { StatusTextArea.append("\r\nIOException: "+e.getMessage()); 
        Running=false;
        }
        }
        
        // Reached after "Disconnect", after a caught error, or for an unknown connection type; the
        // station path returned earlier and never gets here.
        try
        {   
            if (out!=null)
                out.close();
            if (in!=null)
                in.close();
            if (socket!=null)
                socket.close();
           } catch (java.net.SocketException e) 
        { StatusTextArea.append("\r\nSocketException: "+e.getMessage());    
         Running=false;
        }
        catch (IOException e) 
        { StatusTextArea.append("\r\nIOException: "+e.getMessage());    
          Running=false;
         }
    }
    /**
     * Closes the writer, the reader and the socket in that order, and nulls the socket. It returns
     * "Disconnected", or "IOException: " plus the message if a close throws.
     */
    public    String Disconnect()
    {
       try 
       { if (out!=null)
        out.close();
         if (in!=null)
        in.close();
         if (socket!=null)
         {
        socket.close();
        socket=null;
         }
        return "Disconnected";
        } catch (Exception e) 
       { 
        return "IOException: "+e.getMessage(); 
        }       
    }
    
 /**
  * Receives one file into dir and returns "Downloaded" on success or "Error downloading" on a
  * failed check; read failures propagate as exceptions.
  */
 public  String NetworkDownloadFile(PrintWriter out,BufferedReader in,File dir, String path,javax.swing.JTextArea StatusTextArea) throws Exception
{   
    int i=0;
  
    // The size is a count of characters as decoded by the reader, not bytes.
    int size=Integer.parseInt(in.readLine());
    StatusTextArea.append("\r\nNetwork Download File: "+path+"  size "+Integer.toString(size));    
    File target=new File(dir,path);
    // The check runs after the size line is read, so a rejected path leaves that many characters
    // unread on the stream.
    if (!isInsideDir(dir,target)) return "Error downloading";
    StatusTextArea.append("\r\n"+target.getAbsolutePath());    
    target.createNewFile();
    FileWriter fileWriter=new FileWriter(target);
    BufferedWriter bufferedWriter=new BufferedWriter(fileWriter); 
    char[] c=new char[1];
    try
    {
    // Copies one character at a time and stops early at end of stream; for size 5, five characters
    // are written and the next readLine must return "Uploaded".
    while(i<size)
     {
       
       if (in.read(c)<0) break;
       bufferedWriter.write(c);
       i++;
      }
    }
    finally
    {
   bufferedWriter.close();
   fileWriter.close();
    }
   // The peer ends with a line "Uploaded", and only then is "Downloaded" sent back.
   String result=in.readLine();
   if (!result.equals("Uploaded")) return "Error downloading";
   
      out.println("Downloaded");
   return "Downloaded";
}
/**
 * Sends one file from dir as a character count, the characters, and an "Uploaded" line, then
 * requires the reply "Downloaded".
 */
public   String NetworkUploadFile(PrintWriter out,BufferedReader in,File dir, String path,javax.swing.JTextArea StatusTextArea) throws Exception
{   
    
    int i=0;
  
    File source=new File(dir,path);
    if (!isInsideDir(dir,source)) return "Error uploading";
    // Decodes the whole file with the platform default charset; the same charset is used by
    // FileReader below, so the count matches the characters sent.
    int size=new String(Files.readAllBytes(source.toPath())).length(); // broj karaktera, ne bajtova
    out.println(Integer.toString(size));
    StatusTextArea.append("\r\nNetwork Upload File: "+path+"  size "+Integer.toString(size));    

    FileReader fileReader=new FileReader(source);
    char[] c=new char[1];

    // The PrintWriter autoflushes only on println, so these characters stay buffered until the
    // "Uploaded" line is written.
    while(i<size)
     {
                    
       fileReader.read(c);
       
       out.write(c);
    i++;
      }
  
   fileReader.close();
   out.println("Uploaded");
   String result=in.readLine();
   if (!result.equals("Downloaded")) return "Error uploading";
      
   return "Uploaded";
}
/**
 * Accepts target only if its canonical path lies strictly under dir's canonical path. Symlinks and
 * ".." are resolved first, so "../x" fails.
 */
private static boolean isInsideDir(File dir, File target) throws IOException
{
    String base=dir.getCanonicalPath();
    // The trailing separator stops a sibling from matching: dir "/d/12" becomes "/d/12/", so
    // "/d/123/f" is rejected while "/d/12/f" passes, and dir itself also fails.
    if (!base.endsWith(File.separator)) base=base+File.separator;
    return target.getCanonicalPath().startsWith(base);
}
}
