/*
 * Exercises the station side of the protocol with TestStanica, a daemon thread per fake station.
 * Each one registers with a given capacity value and answers every "Pozdrav" with a scripted reply
 * from odgovori, or a plain "Pozdrav" when none is queued. It reads a whole job transfer after
 * "Poslacu posao". Job lists, other lines and a final "kraj" when the stream ends go into
 * primljeno, which the tests read with a ten-second limit. The tests cover registration, dispatch
 * by free capacity, delayed acceptance, status and result upload, and removal of fallen stations
 * and the stations linked to them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class RadnaStanicaTest extends ServerTestBase
{
    @Test
    public void stanicaSeRegistrujeIStojiUTabeli() throws Exception
    {
        List<Boolean> naEDT=new CopyOnWriteArrayList<>();
        forma.TabelaStanicaModel.addTableModelListener(e -> naEDT.add(SwingUtilities.isEventDispatchThread()));
        TestStanica s=new TestStanica(1);
        assertNotEquals(0,s.id);
        cekaj(() -> stanicaUTabeli(s.id));
        assertFalse("tabela se menja van EDT",naEDT.contains(false));
    }

    @Test
    public void posaoIdeStaniciSaSlobodnimKapacitetom() throws Exception
    {
        TestStanica s=new TestStanica(1);
        Veza klijent=veza("Tip konekcije klijent");
        int prvi=posaljiPosao(klijent,"sort ulaz.txt > izlaz.txt","b\na\n");
        int drugi=posaljiPosao(klijent,"wc ulaz.txt > izlaz.txt","c");
        List<String> posao=s.posao();
        // The first three items are the job id, its command and the content of its one uploaded
        // file. Any further items are ids of other stations.
        assertEquals(List.of(Integer.toString(prvi),"sort ulaz.txt > izlaz.txt","b\na\n"),posao.subList(0,3));
        cekaj(() -> "Running".equals(statusUTabeli(prvi)));
        // With capacity 1 and the first job still running, the second job is not dispatched and
        // stays Ready.
        assertEquals("Ready",statusUTabeli(drugi));
        klijent.posalji("Abort",Integer.toString(prvi));
        // Abort only removes Ready jobs; a Running job gets this refusal instead.
        klijent.cekaj("Status posla nije Ready");
    }

    @Test
    public void sporaStanicaSaDvaMestaPrimaObaPosla() throws Exception
    {
        Veza klijent=veza("Tip konekcije klijent");
        int prvi=posaljiPosao(klijent,"sort ulaz.txt > izlaz.txt","x");
        int drugi=posaljiPosao(klijent,"sort ulaz.txt > izlaz.txt","y");
        // stanica odgovara na "Poslacu posao" posle dva prolaza rasporedjivaca
        TestStanica s=new TestStanica(2,500);
        assertEquals(Integer.toString(prvi),s.posao().get(0));
        // Both jobs reach the same station in submission order, since its capacity is 2.
        assertEquals(Integer.toString(drugi),s.posao().get(0));
        cekaj(() -> "Running".equals(statusUTabeli(drugi)));
        assertTrue(stanicaUTabeli(s.id));
    }

    @Test
    public void pozdravCitaStatusIPreuzimaRezultat() throws Exception
    {
        TestStanica s=new TestStanica(1);
        Veza klijent=veza("Tip konekcije klijent");
        int id=posaljiPosao(klijent,"sort ulaz.txt > izlaz.txt","b\na\n");
        s.posao();
        // Replies are written raw, so each must carry its own newlines. This one reports the job
        // as still running before the closing "Pozdrav".
        s.odgovori.add("Running\n"+id+"\nPozdrav\n");
        // The length 4 counts characters, not bytes: č, newline, ć, newline. karakteri reads
        // exactly that many chars before "Uploaded".
        s.odgovori.add("Done\n"+id+"\nizlaz.txt\n4\nč\nć\nUploaded\n");
        // The server's "Downloaded" is not a command the thread knows, so it lands in primljeno as
        // a plain string.
        assertEquals("Downloaded",s.sledece());
        cekaj(() -> "Done".equals(statusUTabeli(id)));
        assertEquals("č\nć\n",Files.readString(new File(System.getProperty("user.dir"),id+"/izlaz.txt").toPath()));
        klijent.posalji("Posalji rezultate",Integer.toString(id));
        klijent.cekaj("Done");
        // The next line is the result length (4 here), then exactly that many characters follow.
        assertEquals("č\nć\n",klijent.karakteri(Integer.parseInt(klijent.linija())));
        klijent.cekaj("Uploaded");
        klijent.posalji("Downloaded");
    }

    @Test
    public void palaStanicaSeIzbacujeSaPovezanimStanicama() throws Exception
    {
        Veza klijent=veza("Tip konekcije klijent");
        TestStanica a=new TestStanica(1);
        int prvi=posaljiPosao(klijent,"sort ulaz.txt > izlaz.txt","x");
        a.posao();
        TestStanica b=new TestStanica(1);
        int drugi=posaljiPosao(klijent,"sort ulaz.txt > izlaz.txt","y");
        // Station b's job lists station a's id, which links b to a.
        assertTrue(b.posao().contains(Integer.toString(a.id)));
        TestStanica c=new TestStanica(1);
        cekaj(() -> stanicaUTabeli(c.id));
        // Closing a's socket makes the server see station a fail. Its job goes back and is
        // dispatched to c, while b, linked to a, is disconnected, so its thread ends with "kraj".
        a.v.socket.close();
        assertEquals(Integer.toString(prvi),c.posao().get(0));
        assertEquals("kraj",b.sledece());
        cekaj(() -> !stanicaUTabeli(a.id)&&!stanicaUTabeli(b.id));
        cekaj(() -> "Ready".equals(statusUTabeli(drugi)));
    }

    @Test
    public void besposlenaStanicaOstajeKadPadneStanicaKojuZna() throws Exception
    {
        TestStanica a=new TestStanica(1);
        cekaj(() -> stanicaUTabeli(a.id));
        TestStanica b=new TestStanica(1);
        Veza klijent=veza("Tip konekcije klijent");
        int id=posaljiPosao(klijent,"sort ulaz.txt > izlaz.txt","x");
        assertTrue(a.posao().contains(Integer.toString(b.id)));
        a.odgovori.add("Done\n"+id+"\nizlaz.txt\n2\nx\nUploaded\n");
        assertEquals("Downloaded",a.sledece());
        // Column 2 of the station table holds the job count text; it reaching 0 shows a's job was
        // taken back after Done.
        cekaj(() -> "Broj Poslova 0".equals(uTabeli(forma.TabelaStanica,0,a.id,2)));
        b.v.socket.close();
        cekaj(() -> !stanicaUTabeli(b.id));
        // A linked station stays when it is idle at the moment the station it knows fails.
        assertTrue(stanicaUTabeli(a.id));
    }

    boolean stanicaUTabeli(int id)
    {
        // Column 0 of the station table is the station id.
        return uTabeli(forma.TabelaStanica,0,id,0)!=null;
    }

    /** Stanica testa: odgovara na Pozdrav iz reda odgovori (inace "Pozdrav"), prima poslove. */
    class TestStanica extends Thread
    {
        Veza v;
        int id;
        /**
         * Scripted replies to "Pozdrav", each used once in queue order.
         */
        BlockingQueue<String> odgovori=new LinkedBlockingQueue<>();
        /**
         * Holds job lists from primi, stray lines, and "kraj" at the end.
         */
        BlockingQueue<Object> primljeno=new LinkedBlockingQueue<>();
        long kasni;

        TestStanica(int karakteristike) throws IOException
        {
            this(karakteristike,0);
        }

        TestStanica(int karakteristike,long kasni) throws IOException
        {
            this.kasni=kasni;
            v=veza("Tip konekcije stanica");
            id=Integer.parseInt(v.linija());
            // Sends the capacity value, the value toward other stations and a port, in that order
            // after the server returns the id.
            v.posalji(Integer.toString(karakteristike),"1","6000");
            // Daemon, so a station still blocked on its socket cannot keep the test JVM alive.
            setDaemon(true);
            start();
        }

        public void run()
        {
            try
            {
                for (String l=v.linija();l!=null;l=v.linija())
                    if (l.equals("Pozdrav"))
                    {
                        String o=odgovori.poll();
                        v.out.print(o==null ? "Pozdrav\n" : o);
                        v.out.flush();
                    }
                    else if (l.equals("Poslacu posao")) primljeno.add(primi());
                    else primljeno.add(l);
            }
            catch (IOException|InterruptedException e) {;}
            // Added whether the stream ended normally or a read failed, so sledece sees the end
            // instead of timing out.
            primljeno.add("kraj");
        }

        /** id posla, komanda, sadrzaj poslatih fajlova, pa id svake poslate stanice. */
        List<String> primi() throws IOException,InterruptedException
        {
            // kasni is 0 for most stations, so the request follows at once.
            Thread.sleep(kasni);
            v.posalji("Posalji posao");
            List<String> p=new ArrayList<>();
            p.add(v.linija());
            p.add(v.linija());
            // The job's file names are skipped; only uploaded contents are kept.
            for (int n=Integer.parseInt(v.linija());n>0;n--) v.linija();
            // Each uploaded file arrives as name, length, that many characters and a closing line,
            // and each must be acknowledged with "Downloaded".
            for (int n=Integer.parseInt(v.linija());n>0;n--)
            {
                v.linija();
                p.add(v.karakteri(Integer.parseInt(v.linija())));
                v.linija();
                v.posalji("Downloaded");
            }
            // Each linked station takes three lines, and only the third, its id, is kept.
            for (int n=Integer.parseInt(v.linija());n>0;n--)
            {
                v.linija();
                v.linija();
                p.add(v.linija());
            }
            v.linija();
            v.posalji("Primljen posao");
            return p;
        }

        Object sledece() throws InterruptedException
        {
            // Waits at most ten seconds; a null fails the test rather than hanging.
            Object o=primljeno.poll(10,TimeUnit.SECONDS);
            assertNotNull(o);
            return o;
        }

        @SuppressWarnings("unchecked")
        List<String> posao() throws InterruptedException
        {
            // Throws ClassCastException if the next item is a plain line such as "kraj" instead of
            // a job list.
            return (List<String>)sledece();
        }
    }
}
