// Stand-in for the worker station, the program that registers with the server as
// "Tip konekcije stanica"; it is not part of this repository. It speaks the station's side of the
// protocol that MultiConnectionServerThread and RadnaStanica expect, saves a job's uploads in the
// folder <job id> under its working directory and runs the job's command there with sh -c.
// Run: java stubs/Stanica.java <host> <port> <karakteristike> <karakteristike ka ostalim stanicama> <slobodni port>
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Stanica
{
    static BufferedReader in;
    static PrintWriter out;

    public static void main(String[] args) throws Exception
    {
        Socket socket=new Socket(args[0],Integer.parseInt(args[1]));
        in=new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out=new PrintWriter(socket.getOutputStream(),true);
        in.readLine();
        out.println("Tip konekcije stanica");
        System.out.println("Id stanice: "+in.readLine());
        out.println(args[2]);
        out.println(args[3]);
        out.println(args[4]);
        // id posla -> proces komande i ime fajla sa rezultatom (poslednje ime u listi fajlova)
        Map<String,Object[]> poslovi=new LinkedHashMap<>();
        for (String komanda=in.readLine();komanda!=null&&!komanda.equals("Disconnect");komanda=in.readLine())
        {
            if (komanda.equals("Poslacu posao"))
            {
                out.println("Posalji posao");
                String id=in.readLine();
                String komande=in.readLine();
                String rezultat=null;
                for (int n=Integer.parseInt(in.readLine());n>0;n--) rezultat=in.readLine();
                File dir=new File(id);
                dir.mkdir();
                for (int n=Integer.parseInt(in.readLine());n>0;n--)
                {
                    String ime=in.readLine();
                    char[] c=new char[Integer.parseInt(in.readLine())];
                    for (int i=0;i<c.length;) i+=in.read(c,i,c.length-i);
                    Files.writeString(new File(dir,ime).toPath(),new String(c));
                    in.readLine();
                    out.println("Downloaded");
                }
                for (int n=Integer.parseInt(in.readLine());n>0;n--)
                    System.out.println("Stanica: "+in.readLine()+":"+in.readLine()+" id "+in.readLine());
                in.readLine();
                poslovi.put(id,new Object[] {new ProcessBuilder("sh","-c",komande).directory(dir).inheritIO().start(),rezultat});
                out.println("Primljen posao");
                System.out.println("Primljen posao "+id+": "+komande);
            }
            if (komanda.equals("Pozdrav"))
                Pozdrav(poslovi);
        }
        socket.close();
    }

    static void Pozdrav(Map<String,Object[]> poslovi) throws Exception
    {
        for (Iterator<Map.Entry<String,Object[]>> it=poslovi.entrySet().iterator();it.hasNext();)
        {
            Map.Entry<String,Object[]> posao=it.next();
            if (((Process)posao.getValue()[0]).isAlive()) continue;
            File fajl=new File(posao.getKey(),(String)posao.getValue()[1]);
            String sadrzaj=fajl.exists() ? Files.readString(fajl.toPath()) : "";
            out.println("Done");
            out.println(posao.getKey());
            out.println(fajl.getName());
            out.println(sadrzaj.length());
            out.print(sadrzaj);
            out.println("Uploaded");
            System.out.println("Gotov posao "+posao.getKey()+": "+in.readLine());
            it.remove();
            return;
        }
        for (String id:poslovi.keySet())
        {
            out.println("Running");
            out.println(id);
        }
        out.println("Pozdrav");
    }
}
