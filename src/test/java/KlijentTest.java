/*
 * Drives the client side of the protocol against a live server that ServerTestBase starts on a
 * free port. The tests check that a submitted job's upload is saved under the working directory
 * and shown as Ready. They check how Abort and result requests answer for Ready and unknown ids,
 * and that Disconnect ends the stream.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class KlijentTest extends ServerTestBase
{
    @Test
    public void posaoSaFajlovimaSePrimaIStojiUTabeliKaoReady() throws Exception
    {
        Veza klijent=veza("Tip konekcije klijent");
        int id=posaljiPosao(klijent,"sort ulaz.txt > izlaz.txt","b\na\n");
        // The server saves each uploaded file in a folder named after the job id inside user.dir.
        assertEquals("b\na\n",Files.readString(new File(System.getProperty("user.dir"),id+"/ulaz.txt").toPath()));
        // The table is filled asynchronously, so the status is polled for up to ten seconds.
        cekaj(() -> "Ready".equals(statusUTabeli(id)));
    }

    @Test
    public void abortUklanjaReadyPosaoINepoznatNijePronadjen() throws Exception
    {
        Veza klijent=veza("Tip konekcije klijent");
        int id=posaljiPosao(klijent,"sort ulaz.txt > izlaz.txt","x");
        cekaj(() -> statusUTabeli(id)!=null);
        klijent.posalji("Abort",Integer.toString(id));
        klijent.cekaj("Posao je ponisten");
        // The row is removed after the reply, so its disappearance is polled.
        cekaj(() -> statusUTabeli(id)==null);
        klijent.posalji("Abort",Integer.toString(id));
        klijent.cekaj("Nije pronadjen");
    }

    @Test
    public void rezultatiNepoznatogIReadyPoslaBezFajla() throws Exception
    {
        Veza klijent=veza("Tip konekcije klijent");
        // 12345 is used as an id that no job has in a fresh server.
        klijent.posalji("Posalji rezultate","12345");
        klijent.cekaj("Nije pronadjen");
        int id=posaljiPosao(klijent,"sort ulaz.txt > izlaz.txt","x");
        klijent.posalji("Posalji rezultate",Integer.toString(id));
        klijent.cekaj("Ready");
        // posle statusa Ready ne stize fajl: sledeci odgovor je odgovor na sledecu komandu
        klijent.posalji("Abort","12345");
        klijent.cekaj("Nije pronadjen");
    }

    @Test
    public void klijentSeIskljucuje() throws Exception
    {
        Veza klijent=veza("Tip konekcije klijent");
        klijent.posalji("Disconnect");
        // readLine returns null only at end of stream, so this proves the server closed the
        // socket.
        assertNull(klijent.linija());
    }
}
