import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

/** Pokrece server kroz ServerForma (port upisan u polje, Connect) i daje veze na 127.0.0.1. */
public abstract class ServerTestBase
{
    ServerForma forma;
    int port;

    @Before
    public void pokreni() throws Exception
    {
        // staticke liste ostaju od servera prethodnog testa, kao da je ovo nov proces
        Job.JobList=null;
        RadnaStanica.StationList=null;
        try (ServerSocket s=new ServerSocket(0)) { port=s.getLocalPort(); }
        SwingUtilities.invokeAndWait(() -> {
            forma=new ServerForma();
            forma.Port.setText(Integer.toString(port));
            forma.DeltaTime.setText("200");
            forma.Connect.doClick();
        });
    }

    @After
    public void zaustavi() throws Exception
    {
        if (forma.server!=null) forma.server.Disconnect();
        SwingUtilities.invokeAndWait(() -> forma.dispose());
    }

    Veza veza(String tip) throws IOException
    {
        Veza v=new Veza();
        v.cekaj("Posalji tip konekcije");
        v.posalji(tip);
        return v;
    }

    static void cekaj(BooleanSupplier uslov) throws InterruptedException
    {
        long kraj=System.currentTimeMillis()+10000;
        while (!uslov.getAsBoolean())
        {
            if (System.currentTimeMillis()>kraj) throw new AssertionError("uslov nije ispunjen");
            Thread.sleep(50);
        }
    }

    /** Status posla u tabeli poslova, ili null kada ga tamo nema. */
    String statusUTabeli(int id)
    {
        return uTabeli(forma.TabelaPoslova,1,id,3);
    }

    /** Vrednost kolone trazena u redu tabele ciji je stupac kolona id, ili null kada tog reda nema. */
    static String uTabeli(JTable tabela,int kolona,int id,int trazena)
    {
        // rasporedjivac puni tabelu dok drzi njen lock
        synchronized (tabela)
        {
            for (int i=0;i<tabela.getModel().getRowCount();i++)
                if (tabela.getModel().getValueAt(i,kolona).equals(Integer.toString(id)))
                    return (String)tabela.getModel().getValueAt(i,trazena);
        }
        return null;
    }

    /** Posao sa fajlovima ulaz.txt (poslat sa sadrzajem) i izlaz.txt; vraca id. */
    int posaljiPosao(Veza klijent,String komanda,String sadrzaj) throws IOException
    {
        klijent.posalji("Poslacu Job",komanda,"2","ulaz.txt","izlaz.txt","1","ulaz.txt",Integer.toString(sadrzaj.length()));
        klijent.out.print(sadrzaj);
        klijent.posalji("Uploaded");
        klijent.cekaj("Downloaded");
        klijent.posalji("Poslat posao");
        klijent.cekaj("Primljen posao");
        return Integer.parseInt(klijent.linija());
    }

    class Veza
    {
        Socket socket;
        BufferedReader in;
        PrintWriter out;

        Veza() throws IOException
        {
            socket=new Socket("127.0.0.1",port);
            socket.setSoTimeout(10000);
            in=new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out=new PrintWriter(socket.getOutputStream(),true);
        }

        void posalji(String... linije)
        {
            for (String l:linije) out.println(l);
        }

        String linija() throws IOException
        {
            return in.readLine();
        }

        void cekaj(String ocekivano) throws IOException
        {
            org.junit.Assert.assertEquals(ocekivano,in.readLine());
        }

        String karakteri(int n) throws IOException
        {
            char[] c=new char[n];
            for (int i=0;i<n;) i+=in.read(c,i,n-i);
            return new String(c);
        }
    }
}
