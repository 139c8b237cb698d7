/*
 * Checks that Connect lets a client connect on the entered port, and that clicking Disconnect on
 * the event thread logs "Disconnected".
 */
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class ServerFormaTest extends ServerTestBase
{
    @Test
    public void connectSlusaNaUpisanomPortuADisconnectGaZaustavlja() throws Exception
    {
        veza("Tip konekcije klijent");
        SwingUtilities.invokeAndWait(() -> forma.Disconnect.doClick());
        assertTrue(forma.StatusTextArea.getText().endsWith("Disconnected"));
    }
}
