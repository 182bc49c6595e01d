/*
 * Lists mail distributors by scanning a cron directory for files whose names start with
 * CRONPREFIX, wrapping each match in an EmailDistributor. getDistributor builds one straight from
 * an id without checking the directory. The lifecycle methods do nothing, and isOK always returns
 * true.
 */
package nl.dralevan.wgs.distribution;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Hashtable;
import java.util.Vector;

import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.Module;

public class EmailModule implements Module
{
    private Hashtable distributors;
    private Hashtable distributorIds;
    private int MAX_DISTRIBUTOR_ID = 50;
    

    /**
     * These static fields are protected and not final, so code in the package or in a subclass can
     * point the scan at another directory or prefix.
     */
    protected static File CRONDIR = new File("/etc/cron.d/");
    protected static String SENDCOMMAND = "/usr/local/bin/send-mail.sh";
    protected static String USER = "root";
    protected static String CRONPREFIX = "mail_";


    

    public synchronized Vector getDistributors()
    {
        Vector buffer = new Vector();
        
        // If the directory cannot be read, the result is an empty Vector rather than an error.
        if (CRONDIR.canRead())
        {
            File []files = CRONDIR.listFiles(new FilenameFilter() {
                public boolean accept(File dr,String s)
                {
                    return (s.startsWith(CRONPREFIX));
                }
            });
            for (int i = 0; i < files.length; i++)
            { buffer.add(new EmailDistributor(files[i])); }
        }
        return buffer;
    }
    public synchronized EmailDistributor getDistributor(String id)
    {
        return new EmailDistributor(id);
    }
    public void stop()
    {


    }
    public void start()
    {



    }
    public String getDebugString()
    {
        return toString();
    }
    public boolean isOK()
    {
        return true;
    }

    public void initialize(Configurator aConfigurator)
    {
    }

}
