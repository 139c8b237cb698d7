/*
 * Runs the server's scheduling loop over the shared station list and job list until working is
 * false. Station threads set the two Changed flags, and each pass redraws only the flagged tables
 * and heartbeats every station through Pozdrav. A failed station is removed along with every
 * station whose peer list names a removed one. Ready jobs are then paired with the least loaded
 * station through Execute, and DeltaTime sets the pause between passes in milliseconds.
 */
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Scheduler thread. Each pass holds the radneStanice lock while it has the flagged tables redrawn
 * on the Swing event thread, checks every station's heartbeat, drops failed stations and assigns
 * ready jobs.
 */
class RasporedjivacPoslova extends Thread {
    public List MultiConnectionServerThreadList;
    public JTextArea StatusTextArea;
    public List radneStanice;
    public List joblist;
    public JTable TabelaPoslova;
    public DefaultTableModel TabelaPoslovaModel;
    public JTable TabelaStanica;
    public DefaultTableModel TabelaStanicaModel;
    /**
     * Checked once per pass, so clearing it stops the loop after the current pass.
     */
    public boolean working = true;
    /**
     * Set by station threads and by this loop, and cleared when the table is rebuilt; starting
     * true forces a first draw.
     */
    public boolean TabelaPoslovaChanged = true;
    public boolean TabelaStanicaChanged = true;
    /**
     * Wait between passes in milliseconds; 0 runs passes back to back.
     */
    public int DeltaTime;

    public void run() {
        while (working) {

            synchronized (radneStanice) {
                // the tables are rebuilt on the Swing event thread, which paints them
                try { SwingUtilities.invokeAndWait(() -> {
                String[] row;
                // refresh tabele poslova
                if (TabelaPoslovaChanged) {
                    synchronized (TabelaPoslova) {
                        TabelaPoslovaChanged = false;
                        int j = TabelaPoslovaModel.getRowCount();

                        // Removing row 0 once per existing row empties the model before the rows
                        // are added again.
                        for (int i = 0; i < j; i++)
                            TabelaPoslovaModel.removeRow(0);

                        Job x;
                        for (int i = 0; i < joblist.size(); i++) {
                            x = (Job) joblist.get(i);

                            row = new String[] { x.Komande, Integer.toString(x.Identification), x.Vreme, x.Status };
                            TabelaPoslovaModel.addRow(row);
                        }

                        TabelaPoslova.setModel(TabelaPoslovaModel);
                        TabelaPoslova.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
                    }
                }

                // refresh tabele radnih stanica
                if (TabelaStanicaChanged) {
                    synchronized (TabelaStanica) {
                        TabelaStanicaChanged = false;
                        int j = TabelaStanica.getRowCount();

                        for (int i = 0; i < j; i++)
                            TabelaStanicaModel.removeRow(0);

                        RadnaStanica x;
                        // Each station gets a summary row with its id, status and job count,
                        // followed by one row per job with the job's id and status.
                        for (int i = 0; i < radneStanice.size(); i++) {
                            x = (RadnaStanica) radneStanice.get(i);

                            if (x.doJob != null) {
                                row = new String[] { Integer.toString(x.Identification), x.Status,
                                        "Broj Poslova " + Integer.toString(x.doJob.size()), "" };
                                TabelaStanicaModel.addRow(row);
                            } else {
                                row = new String[] { Integer.toString(x.Identification), x.Status, "Nijedan", "" };
                                TabelaStanicaModel.addRow(row);
                            }

                            Job job;
                            if (x.doJob != null)
                                if (x.doJob.size() != 0)
                                    for (int k = 0; k < x.doJob.size(); k++) {
                                        job = (Job) x.doJob.get(k);

                                        if (job != null) {
                                            row = new String[] { "", "", Integer.toString(job.Identification),
                                                    job.Status };
                                            TabelaStanicaModel.addRow(row);
                                        } else {
                                            row = new String[] { "", "", "null", "null" };
                                            TabelaStanicaModel.addRow(row);
                                        }
                                    }
                        }

                        TabelaStanica.setModel(TabelaStanicaModel);
                    }
                }
                }); } catch (Exception e) { throw new RuntimeException(e); }

                // health check svih radnih stanica
                int j = radneStanice.size();
                for (int i = 0; i < j; i++) {
                    RadnaStanica z = (RadnaStanica) radneStanice.get(i);

                    if (z != null)
                        if (!z.Pozdrav()) {
                            z.konekcija.Disconnect();

                            String faultString;
                            List ListaZaUnistenje = new LinkedList();

                            // Ids removed in this cascade; the list grows as linked stations are
                            // dropped.
                            ListaZaUnistenje.add(new PomocniInteger(z.Identification));

                            faultString = "\r\nServer: Greska na radnoj stanici " + Integer.toString(z.Identification)
                                    + " kao posledica su iskljucene radne stanice ";

                            RadnaStanica r;

                            if (z.doJob != null)
                                if (z.doJob.size() != 0)
                                    for (int k = 0; k < z.doJob.size(); k++) {
                                        Job job = (Job) z.doJob.get(k);
                                        if (job != null) {
                                            // Jobs of a dropped station go back to Ready.
                                            job.Status = "Ready";
                                        }
                                    }

                            z.doJob = null;
                            // Removed by index i; the restart at the end of this branch rescans
                            // the remaining stations from the start.
                            radneStanice.remove(i);

                            int pozicija = 0;
                            // Rescans from the start each time a station is dropped, since the new
                            // id may invalidate stations already passed. Example: 1 fails, 3 names
                            // only 2, and 2 names 1, with 3 listed before 2: 3 survives the first
                            // look, 2 is dropped, and the rescan drops 3.
                            while (pozicija < radneStanice.size()) {
                                r = (RadnaStanica) radneStanice.get(pozicija);

                                if (!r.IsValid(ListaZaUnistenje)) {
                                    r.konekcija.Disconnect();
                                    ListaZaUnistenje.add(new PomocniInteger(r.Identification));

                                    if (r.doJob != null)
                                        if (r.doJob.size() != 0)
                                            for (int k = 0; k < r.doJob.size(); k++) {
                                                Job job = (Job) r.doJob.get(k);
                                                if (job != null) {
                                                    job.Status = "Ready";
                                                }
                                            }

                                    r.doJob = null;
                                    faultString += Integer.toString(r.Identification) + " ";
                                    radneStanice.remove(pozicija);

                                    pozicija = 0;
                                } else
                                    pozicija++;
                            }

                            StatusTextArea.append(faultString);

                            TabelaPoslovaChanged = true;
                            // The list has shrunk, also before i when linked stations went, so
                            // the check starts over within the refreshed bound.
                            j = radneStanice.size();
                            // i = -1 becomes 0 after the loop increment.
                            i = -1;
                            TabelaStanicaChanged = true;
                        }
                }

                Job readyJob;
                RadnaStanica readyStanica;

                // Pairs jobs with stations until either side has nothing ready; each Execute adds
                // to a station's doJob, so that station's load is higher for the next choice.
                while (true) {
                    readyJob = Job.GetReadyJob();
                    if (readyJob == null)
                        break;

                    readyStanica = RadnaStanica.GetReadyStation();
                    if (readyStanica == null)
                        break;

                    TabelaPoslovaChanged = true;
                    TabelaStanicaChanged = true;
                    readyStanica.Execute(readyJob);
                }
            }

            // Waits on this object, so a notify on it would end the pause early; an interrupt is
            // swallowed and the loop continues.
            if (DeltaTime != 0)
                synchronized (this) {
                    try {
                        wait(DeltaTime);
                    } catch (Exception e) {
                    }
                }
        }
    }

    RasporedjivacPoslova(JTextArea StatusTextArea, List joblist, JTable TabelaPoslova,
            DefaultTableModel TabelaPoslovaModel, JTable TabelaStanica, DefaultTableModel TabelaStanicaModel,
            List radneStanice, int DeltaTime) {
        super();
        this.StatusTextArea = StatusTextArea;
        this.joblist = joblist;
        this.TabelaPoslova = TabelaPoslova;
        this.TabelaPoslovaModel = TabelaPoslovaModel;
        this.TabelaStanica = TabelaStanica;
        this.TabelaStanicaModel = TabelaStanicaModel;
        this.radneStanice = radneStanice;
        this.DeltaTime = DeltaTime;
    }
}
