/*
 * Represents one connected work station on the server side and drives its line-based protocol over
 * the reader and writer it shares with its connection. The scheduler calls Pozdrav as a heartbeat
 * and Execute to hand over a job. Execute and a Done report seen by Pozdrav queue commands in
 * UradiKomandu, which run consumes in order on this thread. A queued command either sends a job
 * with its files and peer list or fetches a result file. Status coordinates the two threads: while
 * it is Transmiting the heartbeat stays off the stream, and the static StationList shared by all
 * stations feeds GetReadyStation and the peer lists.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTextArea;

/**
 * Each instance is both the record the scheduler reads and the thread that talks to the station;
 * Execute and Pozdrav take the lock on this first and the UradiKomandu lock second.
 */
class RadnaStanica extends Thread {
    public JTextArea StatusTextArea;
    public Boolean working = true;

    // ova dva polja se preusmeravaju na njihove kolege u MultiConnectionServerThread klasi
    public BufferedReader in;
    public PrintWriter out;

    /**
     * Queue of two-element Object arrays holding a command string ("Posalji posao" or "Uzmi
     * posao") and its Job; Execute and Pozdrav append under its lock, and run takes from the head
     * under the same lock.
     */
    public List UradiKomandu;
    /**
     * Jobs assigned to this station, in order of Execute; its size is the load GetReadyStation
     * compares with Karakteristike, and the scheduler sets it to null when the station is dropped.
     */
    public List doJob;
    /**
     * Scratch holder for the last line run sent or read; Pozdrav uses a local of the same name
     * instead.
     */
    public String result;
    public int Identification;
    /**
     * Port sent to other stations in their peer lists, next to this station's socket address.
     */
    public int Port;
    /**
     * Largest number of jobs this station may hold: GetReadyStation skips it once doJob reaches
     * this size.
     */
    public int Karakteristike;
    public int KarakteristikeKaOstalimStanicama;
    /**
     * Set in this class to Ready, Transmiting or Failed; Transmiting means run owns the stream,
     * and Failed makes the next heartbeat send Disconnect.
     */
    public String Status;

    public MultiConnectionServerThread konekcija;

    // niz trojki IP adresa, broj porta i identifikacija ostalih radnih stanica,
    // dobija se iz liste radnih stanica
    public String[][] StationLinks;

    /**
     * Shared by every instance and replaced by each constructor call with the list that call
     * receives.
     */
    public static List StationList;

    /**
     * Picks the least loaded station that has a non-null status and a doJob size below its
     * Karakteristike; on equal load the earlier one in the list wins. Example: stations with
     * Karakteristike 2 and doJob sizes 2, 1 and 1 give the second one. Returns null when the list
     * is missing or empty or no station qualifies.
     */
    public static RadnaStanica GetReadyStation() {
        if (StationList == null)
            return null;

        if (StationList.size() == 0)
            return null;

        int j = StationList.size();
        RadnaStanica povratna = null;
        RadnaStanica x;

        for (int i = 0; i < j; i++) {
            x = (RadnaStanica) StationList.get(i);

            if (x != null)
                if (x.Status != null)
                    if (x.doJob == null || x.doJob.size() < x.Karakteristike) {
                        if (povratna == null)
                            povratna = x;
                        else if (povratna.doJob.size() > x.doJob.size())
                            povratna = x;
                    }
        }
        return povratna;
    }

    /**
     * Builds one row of address, port and id per StationList entry, in list order, for sending to
     * station r. Rows for null entries and for r itself carry id "0" and leave address and port
     * null, so the row count equals the list size. Example: ids 1, 2 and 3 asked for 2 give ids
     * "1", "0" and "3".
     */
    public static String[][] getStationsLink(RadnaStanica r) {
        if (StationList == null)
            return null;

        int j = StationList.size();
        String[][] s = new String[StationList.size()][3];
        RadnaStanica x;

        for (int i = 0; i < j; i++) {
            x = (RadnaStanica) StationList.get(i);

            if (x == null)
                s[i][2] = "0";
            else if (x.Identification == r.Identification)
                s[i][2] = "0";
            else {
                // The address is the remote end of the station's socket, that is, the address the
                // station connected from.
                s[i][0] = x.konekcija.socket.getInetAddress().getHostAddress();
                s[i][1] = Integer.toString(x.Port);
                s[i][2] = Integer.toString(x.Identification);
            }
        }
        return s;
    }

    /**
     * Returns false when this station's last peer list names any id in DestroyList, so it was
     * handed a station that is being removed. With no jobs, no destroy list or no peer list the
     * station is kept. Example: DestroyList holding 5 and StationLinks ids "0" and "5" give false.
     */
    public boolean IsValid(List DestroyList) {
        if (doJob == null)
            return true;
        if (doJob.size() == 0)
            return true;
        if (DestroyList == null)
            return true;
        if (DestroyList.size() == 0)
            return true;
        if (StationLinks == null)
            return true;
        if (StationLinks.length == 0)
            return true;

        synchronized (StationLinks) {
            for (int i = 0; i < DestroyList.size(); i++) {
                PomocniInteger pomocni = (PomocniInteger) DestroyList.get(i);

                for (int j = 0; j < StationLinks.length; j++) {
                    // Each comparison is logged in the status area, with the two ids on separate
                    // lines.
                    StatusTextArea.append("\r\nGreska " + Integer.toString(pomocni.Value));
                    StatusTextArea.append("\r\nGreska " + StationLinks[j][2]);

                    // getStationsLink fills the id column of every row, using "0" for self and
                    // null entries, so parseInt always gets a number here.
                    if (Integer.parseInt(StationLinks[j][2]) == pomocni.Value)
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Linear search of doJob for the job with the given id; null when the list is null, empty or
     * has no match.
     */
    public Job getJob(int identification) {
        if (doJob == null)
            return null;
        if (doJob.size() == 0)
            return null;

        for (int index = 0; index < doJob.size(); index++) {
            Job job = (Job) doJob.get(index);

            if (job != null)
                if (job.Identification == identification)
                    return job;
        }
        return null;
    }

    /**
     * Position of the job with the given id in doJob; 0 is returned both for a match at the head
     * and when the list is null, empty or lacks the id.
     */
    public int getJobIndex(int identification) {
        if (doJob == null)
            return 0;
        if (doJob.size() == 0)
            return 0;

        for (int index = 0; index < doJob.size(); index++) {
            Job job = (Job) doJob.get(index);

            if (job != null)
                if (job.Identification == identification)
                    return index;
        }
        return 0;
    }

    /**
     * Heartbeat called by the scheduler: true keeps the station, and false gets it disconnected
     * and removed. After checking the socket, it leaves the stream alone while run is Transmiting;
     * otherwise it sends Pozdrav and reads status lines until the station echoes Pozdrav.
     */
    public boolean Pozdrav() {
        // A local result, so the heartbeat does not overwrite the field run uses.
        String result = "";

        if (konekcija.socket.isClosed())
            return false;
        if (!konekcija.socket.isBound())
            return false;
        if (!konekcija.socket.isConnected())
            return false;

        // run is in the middle of an exchange on the same reader and writer, and a heartbeat now
        // would interleave lines with it.
        if (Status.equals("Transmiting"))
            return true;

        // Failed is set by run after a broken exchange; the station is told to disconnect, and the
        // false return makes the scheduler drop it.
        if (Status.equalsIgnoreCase("Failed")) {
            out.println("Disconnect");
            return false;
        }

        try {
            out.println("Pozdrav");

            result = in.readLine();

            // A null line from a closed stream throws here and ends in the catch, giving false.
            while (!result.equals("Pozdrav")) {
                StatusTextArea.append("\r\nStation: " + result);

                if (result.equalsIgnoreCase("Pozdrav") ||
                        result.equalsIgnoreCase("Done") ||
                        result.equalsIgnoreCase("Scheduled") ||
                        result.equalsIgnoreCase("Running") ||
                        result.equalsIgnoreCase("Ready")) {

                    if (result.equalsIgnoreCase("Done")) {
                        // Holding this lock keeps run from setting Ready between queueing the
                        // fetch and the Transmiting assignment below, so later heartbeats stay off
                        // the stream.
                        synchronized (this) {
                            synchronized (UradiKomandu) {
                                // A Done line is followed by the finished job's id, and run
                                // fetches that job's result through the queued Uzmi posao command.
                                Job gotovPosao = getJob(Integer.parseInt(in.readLine()));

                                // An id that is not in doJob fails the heartbeat.
                                if (gotovPosao == null)
                                    return false;

                                Object[] komanda = { "Uzmi posao", gotovPosao };
                                UradiKomandu.add(komanda);

                                StatusTextArea.append("\r\nServer: dodata komanda Uzmi posao");
                            }
                            Status = "Transmiting";
                            return true;
                        }
                    } else {
                        // stanica posle statusa salje jos jednu liniju koja se preskace
                        in.readLine();
                        // Reads the next status line; the loop ends once it is Pozdrav.
                        result = in.readLine();
                    }
                } else
                    return false;
            }
        } catch (Exception e) {
            StatusTextArea.append("\r\nServer: greska u konekciji sa radnom stanicom "
                    + Integer.toString(Identification) + "  exception " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Command loop on this station's thread: it takes the head of UradiKomandu, plays the matching
     * exchange, and waits up to a second on this when the queue is empty. An exception or an
     * unexpected reply leaves the loop and marks both the current job and the station Failed.
     */
    public void run() {
        String[][] f;
        int i, j;
        String tempUradiKomandu = "";
        Job tempjob = null;
        Object[] komanda;

        try {
            while (true) {

                if (UradiKomandu.size() != 0) {
                    synchronized (UradiKomandu) {
                        komanda = (Object[]) UradiKomandu.get(0);
                        StatusTextArea.append("\r\nServer: Broj komandi u listi: " + Integer.toString(UradiKomandu.size()));
                        // Read and removed under the lock, together with the adds in Execute and
                        // Pozdrav.
                        UradiKomandu.remove(0);
                    }
                    tempUradiKomandu = (String) komanda[0];
                    tempjob = (Job) komanda[1];

                    // Send-job exchange: once the station answers Posalji posao, the server sends
                    // the id, command, file count and names, the upload count with the files, and
                    // then the peer list, and it expects Primljen posao back.
                    if (tempUradiKomandu.equalsIgnoreCase("Posalji posao")) {
                        out.println("Poslacu posao");
                        StatusTextArea.append("\r\n\r\nServer: Poslacu posao");

                        result = in.readLine();
                        StatusTextArea.append("\r\nStation: " + result);
                        if (result.equals("Posalji posao")) {

                            result = Integer.toString(tempjob.Identification);
                            out.println(result);
                            StatusTextArea.append("\r\nServer: Identifikacioni broj posla je " + result);

                            result = tempjob.Komande;
                            StatusTextArea.append("\r\nServer: Operacija je " + result);
                            out.println(result);

                            j = tempjob.Fajlovi.size();
                            result = Integer.toString(j);
                            StatusTextArea.append("\r\nServer: Broj fajlova je " + result);
                            out.println(result);

                            for (i = 0; i < j; i++) {
                                result = (String) tempjob.Fajlovi.get(i);
                                StatusTextArea.append("\r\n" + result);
                                out.println(result);
                            }

                            // Only the first FajloviZaUpload names of Fajlovi are transferred,
                            // each from the job directory CurrentDir/id; the remaining names were
                            // sent as names only.
                            j = tempjob.FajloviZaUpload;
                            result = Integer.toString(j);
                            StatusTextArea.append("\r\nServer: Broj fajlova za download je " + result);
                            out.println(result);

                            // uradi novu komandu upload
                            for (i = 0; i < j; i++) {
                                String ImeFajla = (String) tempjob.Fajlovi.get(i);
                                StatusTextArea.append("\r\nServer: Uploadovanje fajla " + ImeFajla);
                                out.println(ImeFajla);
                                result = konekcija.NetworkUploadFile(out, in,
                                        new File(konekcija.CurrentDir, Integer.toString(tempjob.Identification)), ImeFajla,
                                        StatusTextArea);

                                StatusTextArea.append("\r\nNetwork upload file: " + result);
                                // A transfer that does not report Uploaded ends the thread with
                                // Status Failed, which the next heartbeat turns into a Disconnect.
                                if (!result.equals("Uploaded")) {
                                    Status = "Failed";
                                    return;
                                }
                            }

                            // The peer list is built while holding the StationList monitor,
                            // consistent with other code that locks the same list.
                            synchronized (StationList) {
                                f = getStationsLink(this);
                            }

                            if (f == null)
                                j = 0;
                            else
                                j = f.length;

                            result = Integer.toString(j);
                            StatusTextArea.append("\r\nServer: Broj adresa radnih stanica je " + result);
                            out.println(result);

                            for (i = 0; i < j; i++) {
                                result = f[i][0];
                                StatusTextArea.append("\r\n " + result);
                                out.println(result);

                                result = f[i][1];
                                StatusTextArea.append(" " + result);
                                out.println(result);

                                result = f[i][2];
                                StatusTextArea.append(" " + result);
                                out.println(result);
                            }

                            // Kept so IsValid can later tell whether this station was handed a
                            // peer that has since failed.
                            StationLinks = f;

                            result = "Poslat posao";
                            StatusTextArea.append("\r\nServer: " + result);
                            out.println(result);

                            result = in.readLine();
                            StatusTextArea.append("\r\nStanica: " + result);
                            // Any reply other than Primljen posao breaks out of the loop, which
                            // marks the job and station Failed.
                            if (result.equals("Primljen posao")) {
                                tempjob.Status = "Running";
                                // A command still queued keeps Transmiting, so the heartbeat stays
                                // off the stream until it is sent.
                                synchronized (this) {
                                    if (UradiKomandu.size() == 0)
                                        Status = "Ready";
                                }

                                // These flags make the scheduler redraw both tables on its next
                                // pass.
                                synchronized (konekcija.rasporedjivacPoslova) {
                                    konekcija.rasporedjivacPoslova.TabelaStanicaChanged = true;
                                    konekcija.rasporedjivacPoslova.TabelaPoslovaChanged = true;
                                }
                            } else
                                break;
                        } else
                            break;
                    }

                    // Fetch-result exchange queued by Pozdrav on Done: the station names its
                    // result file, which is downloaded into the job directory.
                    if (tempUradiKomandu.equalsIgnoreCase("Uzmi posao")) {
                        result = in.readLine();
                        StatusTextArea.append("\r\n\r\nStanica: Ime fajla sa rezultatima je " + result);

                        String ImeFajla = result;
                        StatusTextArea.append("\r\nServer: Uploadovanje fajla " + ImeFajla);

                        File direktorijumPosla = new File(konekcija.CurrentDir, Integer.toString(tempjob.Identification));
                        // The name must resolve inside CurrentDir/id; a null name, or one that
                        // escapes such as ../x, fails the station before any download.
                        if (ImeFajla == null || !isInsideDir(direktorijumPosla, ImeFajla)) {
                            StatusTextArea.append("\r\nServer: neispravno ime fajla " + ImeFajla);
                            Status = "Failed";
                            return;
                        }

                        result = konekcija.NetworkDownloadFile(out, in,
                                direktorijumPosla, ImeFajla,
                                StatusTextArea);

                        StatusTextArea.append("\r\nNetwork download file: " + result);
                        if (!result.equals("Downloaded")) {
                            Status = "Failed";
                            return;
                        }

                        synchronized (tempjob) {
                            tempjob.Status = "Done";
                        }

                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat simple = new SimpleDateFormat("HH:mm:ss");
                        // Appends the finish time, e.g. a Vreme of "10:00:00" becomes "10:00:00 -
                        // 10:04:12".
                        tempjob.Vreme = tempjob.Vreme + " - " + simple.format(c.getTime());

                        synchronized (this) {
                            if (UradiKomandu.size() == 0)
                                Status = "Ready";
                        }

                        // The finished job leaves doJob, which frees capacity for GetReadyStation.
                        doJob.remove(getJobIndex(tempjob.Identification));

                        synchronized (konekcija.rasporedjivacPoslova) {
                            konekcija.rasporedjivacPoslova.TabelaStanicaChanged = true;
                            konekcija.rasporedjivacPoslova.TabelaPoslovaChanged = true;
                        }
                    }
                } else {
                    synchronized (this) {
                        // With an empty queue the thread sleeps up to a second, and an interrupt
                        // lands in the catch below.
                        this.wait(1000L);
                    }
                }
            }
        } catch (InterruptedException e) {
            tempjob.Status = "Failed";
            Status = "Failed";
            StatusTextArea.append("\r\n Server Nit InterruptedException: " + e.getMessage());
        } catch (Exception e) {
            tempjob.Status = "Failed";
            Status = "Failed";
            StatusTextArea.append("\r\n Server Nit InterruptedException: " + e.getMessage());
        }
        // Reached after a break; the current job and the station are marked Failed.
        tempjob.Status = "Failed";
        Status = "Failed";
    }

    /**
     * True when name resolves, after canonicalising symbolic links and .., to a path strictly
     * below dir. The separator suffix stops /jobs/12 from accepting /jobs/123/out, and a name of .
     * resolves to dir itself and is rejected.
     */
    private static boolean isInsideDir(File dir, String name) throws IOException {
        String base = dir.getCanonicalPath();
        String target = new File(dir, name).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Status is set to Transmiting before the command is queued, so the heartbeat leaves the
     * stream to this thread. The thread is started on the first job. Synchronized, so the run
     * thread sets Ready only while no command is queued.
     */
    public synchronized void Execute(Job j) {
        Status = "Transmiting";
        // The job counts toward this station's load at once, before run sends it.
        doJob.add(j);
        j.Status = "Scheduled";

        // The thread starts with the first job; later jobs reach the running loop through the
        // queue.
        if (!isAlive())
            start();

        synchronized (UradiKomandu) {
            Object[] komanda = { "Posalji posao", j };
            UradiKomandu.add(komanda);
        }
    }

    /**
     * Status starts as Ready, so GetReadyStation can pick this station before it has any job.
     */
    public RadnaStanica(MultiConnectionServerThread connection, JTextArea StatusTextArea, List stations, int IdentNumber,
            int karakteristike, int karakteristikeKaOstalimStanicama, int Port) {
        super();
        this.konekcija = connection;
        this.Identification = IdentNumber;
        this.StatusTextArea = StatusTextArea;
        this.in = konekcija.in;
        this.out = konekcija.out;
        this.doJob = new LinkedList();
        this.Karakteristike = karakteristike;
        this.KarakteristikeKaOstalimStanicama = karakteristikeKaOstalimStanicama;
        this.Port = Port;
        this.UradiKomandu = new LinkedList();
        Status = "Ready";

        RadnaStanica.StationList = stations;
    }
}
