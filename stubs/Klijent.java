// Stand-in for the client, the program that connects to the server as "Tip konekcije klijent";
// it is not part of this repository. It speaks the client's side of the protocol that
// MultiConnectionServerThread expects: it sends a job with files, fetches a job's status and
// result, or aborts a job, then disconnects.
// Run: java stubs/Klijent.java <host> <port> posalji "<komanda>" <koliko za upload> <fajl>...
//      java stubs/Klijent.java <host> <port> rezultati <id> <fajl>
//      java stubs/Klijent.java <host> <port> abort <id>
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;

public class Klijent
{
    public static void main(String[] args) throws Exception
    {
        Socket socket=new Socket(args[0],Integer.parseInt(args[1]));
        BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream()));
        PrintWriter out=new PrintWriter(socket.getOutputStream(),true);
        in.readLine();
        out.println("Tip konekcije klijent");
        if (args[2].equals("posalji"))
        {
            out.println("Poslacu Job");
            out.println(args[3]);
            out.println(args.length-5);
            for (int i=5;i<args.length;i++) out.println(new File(args[i]).getName());
            int upload=Integer.parseInt(args[4]);
            out.println(upload);
            for (int i=5;i<5+upload;i++)
            {
                String sadrzaj=Files.readString(new File(args[i]).toPath());
                out.println(new File(args[i]).getName());
                out.println(sadrzaj.length());
                out.print(sadrzaj);
                out.println("Uploaded");
                in.readLine();
            }
            out.println("Poslat posao");
            in.readLine();
            System.out.println("Id posla: "+in.readLine());
        }
        if (args[2].equals("rezultati"))
        {
            out.println("Posalji rezultate");
            out.println(args[3]);
            String status=in.readLine();
            System.out.println("Status: "+status);
            if (status.equals("Done"))
            {
                char[] c=new char[Integer.parseInt(in.readLine())];
                for (int i=0;i<c.length;) i+=in.read(c,i,c.length-i);
                in.readLine();
                out.println("Downloaded");
                Files.writeString(new File(args[4]).toPath(),new String(c));
                System.out.println("Rezultat je u "+args[4]);
            }
        }
        if (args[2].equals("abort"))
        {
            out.println("Abort");
            out.println(args[3]);
            System.out.println(in.readLine());
        }
        out.println("Disconnect");
        socket.close();
    }
}
