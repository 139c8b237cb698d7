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
           Job getj=(Job)JobList.get(i);
           if (getj!=null&&getj.Status!=null&&getj.Status.equalsIgnoreCase("Ready"))
               return getj;   
       }   
       return null;
    }

    public Job(List jobList) {
        Fajlovi = new java.util.LinkedList();
    synchronized(this) {
           JobList=jobList;
        }
    }
    
}
