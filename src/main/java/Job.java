/*
 * Holds one submitted job's command, file names, status, ID, upload count and time, plus a shared
 * static list that GetReadyJob scans for the first job whose status is "Ready", ignoring case.
 */
import java.util.List;

class Job 
{
    public String Komande;
    public List Fajlovi;
    public String Status;
    public int FajloviZaUpload;
    public int Identification;
    public String Vreme="";
    
    public static List JobList;
    public static Job GetReadyJob()
    {
       if (JobList==null) return null;
       int j=JobList.size();
       
       for (int i=0;i<j;i++)
       {
           Job job=(Job)JobList.get(i);
           if (job!=null&&job.Status!=null&&job.Status.equalsIgnoreCase("Ready"))
               return job;   
       }   
       return null;
    }

    /**
     * Each construction replaces the static JobList, so GetReadyJob searches the list passed to
     * the most recently built Job; Fajlovi starts empty.
     */
    public Job(List jobList) {
        Fajlovi = new java.util.LinkedList();
    synchronized(this) {
           JobList=jobList;
        }
    }
    
}
