package nl.dralevan.wgs.servlet.presentation;

import Acme.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.dralevan.wgs.core.JWSWebServer;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.data.ValueSeries;

/**
 * Base class for servlets that produce graphs with gnuplot.
 */
public abstract class GraphForm extends HttpServlet
{
   /* Maximum number of points to show in graph */
   private static volatile long maxNrPoints = 2000;

   /**
    * Sets the Maximum number of points that is to be plotted in a graph.
    * 
    * @param maxNrPoints The maximum number of points.
    */
   protected static void setMaxNrPoints(long maxNrPoints)
   {
      // The field is volatile, so a new limit set here is seen by every servlet thread without
      // locking.
      GraphForm.maxNrPoints = maxNrPoints;
   }

   /**
    * @return the maximum number of points that is to be plotted in a graph.
    */
   protected static long getMaxNrPoints()
   {
      return maxNrPoints;
   }

   /* Static object to lock on at various parts */
   final static Object PLOT_LOCK = new Object();

   /**
    * Redirect HTTP Post requests to the Get requests
    * 
    * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
    * 
    * @param request The Servlet request.
    * @param response The Servlet response.
    * 
    * @throws ServletException
    * @throws IOException
    */
   public void doPost(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws ServletException, java.io.IOException
   {
      doGet(request, response);
   }

   /**
    * Perform a get method as part of the HttpServlet.
    * 
    * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
    * 
    * @param request The Servlet request.
    * @param response The Servlet response.
    * 
    * @throws ServletException
    * @throws java.io.IOException
    */
   public abstract void doGet(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws ServletException, java.io.IOException;

   /**
    * Prints the request page for the servlet.
    * 
    * @param req The ServletRequest.
    * @param res The servletResponse.
    * @throws java.io.IOException
    */
   public abstract void requestPage(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException;

   /**
    * This method prints the result page for the servlet. Is different for each servlet.
    */
   public abstract void resultPage(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException;

   /**
    * Method is called to create a graph using gnuplot
    */
   public void callGnuplot(String commandFile, String extra1, String extra2) throws Exception
   {
      Logger.log("Calling gnuplot");

      /* Data returned from the plot execution */
      int retval = -1;

      /* Tell the gnuplot to run for us */
      String gnuPlotProgram = System.getProperty("gnuplot");
      // The command is one string split on whitespace by Runtime.exec, so a gnuplot path or
      // command file name containing spaces is split into separate arguments. If the "gnuplot"
      // system property is unset, the string starts with "null".
      Process proc = Runtime.getRuntime().exec(gnuPlotProgram + " " + commandFile);

      /* Results.. */
      boolean finished = false;

      // An interrupt while waiting is logged and the wait is retried, so this method only returns
      // once gnuplot has exited. The thread's interrupt status is not restored.
      while (!finished)
      {
         try
         {
            retval = proc.waitFor();
            finished = true;
         }
         catch (InterruptedException e)
         {
            Logger.log("Error running getRuntime().exec() (E021)" + e);
         }
      }

      Logger.log("Done");

      /* Handle results */
      if (retval != 0)
      {
         Logger.log("Gnuplot status:" + retval, 4);
         throw new Exception("Could not create graph");
      }
   } // callGnuplot()

   /**
    * Checks wether there is a value that is not MAX_VALUE or NaN
    */
   public boolean hasValidData(ValueSeries graph)
   {
      /* There is valid data, break at first occurence */
      boolean valid = false;

      Logger.log("There are " + graph.size() + " values in this value series");

      // An empty series returns false. Float.MAX_VALUE and NaN both count as "no value", so a
      // series made only of those returns false as well.
      for (int i = 0; i < graph.size(); i++)
      {
         float tempValue = graph.valueAt(i);

         //  Check for valid value
         if (tempValue != Float.MAX_VALUE && !Float.isNaN(tempValue))
         {
            valid = true;
            break;
         }
      }

      // No data to plot
      return valid;
   }

   /**
    * The resultGraph method returns the graph to the client. The graph is looked up by the session
    * id, or by the "graph" parameter when there is no session.
    * 
    * Not really a servlet response this one, should be called from within the context of a servlet.
    */
   public void resultGraph(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException
   {
      InputStream in;
      File toBeRemoved;
      ServletOutputStream out;

      /* Find file to open an serve */
      HttpSession ses = req.getSession();
      // Store the graph with the session name.
      String graphName = null;

      // A session-less request names its graph through the "graph" parameter; otherwise the file
      // is keyed by the session id. getSession() with no argument creates a session when none
      // exists, so this branch runs only if the container returns null.
      if (ses == null)
      {
         Logger.log("session = null");
         graphName = req.getParameter("graph");
      }
      else
      {
         graphName = ses.getId();
      }

      // Open the file.
      try
      {
         // Any failure to resolve or open the file, including a null graphName, is reported to the
         // caller as an IOException "Graph not found".
         toBeRemoved = new File(ServletUtils.getGraphName(graphName));
         in = new FileInputStream(toBeRemoved);
      }
      catch (Exception e)
      {
         Logger.log("Error reading file (E022)");
         throw new IOException("Graph not found (E022)");
      }

      // The content type must be set before the output stream is obtained and written.
      res.setContentType("image/png");
      out = res.getOutputStream();

      // Serve it all
      Utils.copyStream(in, out, -1);

      in.close();
      out.flush();
      out.close();

      // Count the served graphs
      JWSWebServer.graphsServed++;

      /*
       * If the session is null the file should be removed. This can happen if a client does not
       * support cookies.
       */
      try
      {
         // Only session-less graphs are deleted after serving; session-keyed files stay on disk.
         if (ses == null)
         {
            toBeRemoved.delete();
         }
      }
      catch (Exception e)
      {
         Logger.log("Could not delete temporary file (E023)");
      }
   } // resultGraph()
} // GraphForm
