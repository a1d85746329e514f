/*
 * Connects to a message server on the local host under the name "Monitor", then reads messages in
 * a loop and handles each one by its MsgID. A 1001 message stores the rate, time window, alert
 * limits and send-all flag in static fields. It then reads 158 rows of TempSensor.txt, keeps the
 * rows inside the window and thins them by rate. Finally it starts a timer that sends one row per
 * tick as a 1004 message, plus a 1005 message for each alert row, or for every row when the
 * send-all flag is set. The reading thread and the timer thread share these static fields.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CreateMonitor
{
  static OutputStream outstream;
  static MsgEncoder mEncoder;
  static Socket universal;
  /**
   * rate is both the number of seconds between timer ticks and the choice of sampling step; rating
   * is the index in output2 of the next row the timer sends.
   */
  public static int rate, rating=0;
  public static String timeStart,timeEnd;
  /**
   * A reading at or below alertLow, or at or above alertHigh, counts as an alert.
   */
  public static float alertLow, alertHigh;
  /**
   * When true, readings that are not alerts are also forwarded as 1005 messages marked "Normal".
   */
  public static boolean allData;

  public static void main(String args[]) throws Exception
  {
    universal = new Socket("127.0.0.1",7999);
    mEncoder = new MsgEncoder();
    MsgDecoder mDecoder = new MsgDecoder(universal.getInputStream());

    KeyValueList aList=new KeyValueList();
    aList.addPair("MsgID","23"); //conect to SISServer msg
    aList.addPair("Description","Connect to SISServer");
    aList.addPair("Name","Monitor");

    // The connect message (MsgID 23) is sent before the loop so the server knows this client's
    // name; the server's reply, 26, is only printed.
    mEncoder.sendMsg(aList, universal.getOutputStream());
    outstream = universal.getOutputStream();

    while (true)
    {
      KeyValueList aMsg = mDecoder.getMsg();
      if (aMsg==null) //connection closed by the server
        break;
      ProcessMsg(aMsg);
    }
  }

  static void ProcessMsg(KeyValueList aMsg) throws Exception
  {
    int    MsgID;

    // A MsgID that is not a number makes parseInt throw, and the exception leaves main, which ends
    // the loop.
    MsgID = Integer.parseInt(aMsg.getValue("MsgID"));
    switch(MsgID)
    {
      case 1006: //Inputtomonitor
      {
        System.out.println("Message MsgName:InputToMonitor MsgID:1006 received, start processing.");
        break;
      }
      case 1001: //GUItomonitor
      {
        System.out.println("Message MsgName:GUIToMonitor MsgID:1001 received, start processing.");
        // Fields are parsed in order, so a non-numeric AlertLow throws after rate and the two
        // times have already been replaced.
        rate=Integer.parseInt(aMsg.getValue("Rate"));
        timeStart=aMsg.getValue("Starting");
        timeEnd=aMsg.getValue("Ending");
        alertLow=Float.parseFloat(aMsg.getValue("AlertLow"));
        alertHigh=Float.parseFloat(aMsg.getValue("AlertHigh"));
        allData=Boolean.parseBoolean(aMsg.getValue("Sending"));

        System.out.println("So now we have the rate, timeStart, "
                          +"timeEnd, alertLow, and alertHigh are: "
                          +rate+","+timeStart+","+timeEnd+","+alertLow+","
                          +alertHigh+".");
        //make the array list
        BufferedReader in=new BufferedReader(new FileReader("TempSensor.txt"));
        String []buf_in=new String[158];
        String []output1;
        String []outputtime;
        // Each row becomes [date, hour, minute, second, temperature]; rangelist has the same shape
        // and keeps null rows wherever a reading falls outside the window.
        String [][]tempsList=new String [158][5];
        String [][]rangelist=new String [158][5];

        ArrayList<String []>output2=new ArrayList<>();
        ArrayList<String []>listalart=new ArrayList<>();
        // Skips the header line; exactly 158 data lines are then read, and a shorter file yields
        // null and a NullPointerException at split.
        in.readLine();

        for (int i=0;i<buf_in.length;i++)
        {
          buf_in[i]=in.readLine();
          // Column 2 is split on a space into date and time, and the time on ":" into its parts;
          // for example, a time part "12:05:30" gives hour 12, minute 5 and second 30.
          output1=buf_in[i].split(",");
          outputtime=output1[2].split(" ");
          String[] finaltime=outputtime[1].split(":");
            tempsList[i][0]=outputtime[0];//date
            tempsList[i][1]=finaltime[0];//hh
            tempsList[i][2]=finaltime[1];//mm
            tempsList[i][3]=finaltime[2];//ss
            tempsList[i][4]=output1[1];//temp
        }
        in.close();
        String []before=timeStart.split(":");
        String []end=timeEnd.split(":");


        // Advances to the first row whose time, hour, minute and second together, is at or after
        // Starting, so rows must be in time order; a start past the last row leaves no rows.
        int cont=0;
        // Times are compared as seconds since midnight; for example, Starting "12:00:00" is 43200,
        // so a row at 11:59:55 (43195) is skipped.
        while(cont<tempsList.length&&Integer.parseInt(tempsList[cont][1])*3600+Integer.parseInt(tempsList[cont][2])*60+Integer.parseInt(tempsList[cont][3])
              <Integer.parseInt(before[0])*3600+Integer.parseInt(before[1])*60+Integer.parseInt(before[2]))//time>=timestart
                        {
                          cont++;
                        }
      System.out.println("HEREHRERHEHREHREHREHREHEH");
        int rangecont=0;

        // Each row from cont onward is copied into slot k-cont only if its time is at or before
        // Ending; rangecont advances for every row, so rows after Ending leave null slots.
        for(int k=cont;k<tempsList.length;k++)
        {
              if(Integer.parseInt(tempsList[k][1])<Integer.parseInt(end[0]))
                              {
                                rangelist[rangecont]=tempsList[k];

                              }
              // With an equal hour, a lower minute, or an equal minute with a second at or below
              // Ending's, still counts, so Ending is inclusive.
              if(Integer.parseInt((tempsList[k][1]))==Integer.parseInt(end[0]))
                              {
                                if(Integer.parseInt((tempsList[k][2]))<Integer.parseInt(end[1]))
                                {
                                  rangelist[rangecont]=tempsList[k];

                                }
                                else if((Integer.parseInt((tempsList[k][2]))==
                                         Integer.parseInt(end[1]))&&
                                         ((Integer.parseInt(tempsList[k][3]))<=
                                         Integer.parseInt(end[2])))
                                         {
                                            rangelist[rangecont]=tempsList[k];

                                          }
                              }
              rangecont++;
        }
        System.out.println("We have already got everything within the time range."+"\n");
        // Rate 5 keeps every non-null slot, and each other listed rate r keeps every (r/5)th slot;
        // for example, rate 60 keeps slots 0, 12, 24 and so on. Any rate not listed adds nothing
        // to output2.
        for(int k=0;k<rangelist.length;k++)
        {
          if(rate==5)
             {
                if(rangelist[k][0]!=null)
                output2.add(rangelist[k]);
             }
            if(rate==10)
                    if(2*k<rangelist.length)
                    {
                      if(rangelist[2*k][0]!=null)
                     output2.add(rangelist[2*k]);
                    }
            if(rate==30)
                  if(6*k<rangelist.length)
                  {
                    if(rangelist[6*k][0]!=null)
                     output2.add(rangelist[6*k]);
                   }
           if(rate==60)
            if(12*k<rangelist.length)
            {
              if(rangelist[12*k][0]!=null)
                     output2.add(rangelist[12*k]);
            }
           if(rate==120)
            if(24*k<rangelist.length)
            {
              if(rangelist[24*k][0]!=null)
                     output2.add(rangelist[24*k]);
            }
           if(rate==300)
            if(60*k<rangelist.length)
            {
              if(rangelist[60*k][0]!=null)
                     output2.add(rangelist[60*k]);
            }
           if(rate==600)
            if(120*k<rangelist.length)
            {
              if(rangelist[120*k][0]!=null)
                     output2.add(rangelist[120*k]);
            }
         }//end for

        // listalart collects the alert rows of output2 using the same limits the timer applies.
        for(int k=0;k<output2.size();k++)
          {
            if((output2.get(k))[4]!=null)
              if(Float.parseFloat((output2.get(k))[4])<=alertLow
              ||Float.parseFloat((output2.get(k))[4])>=alertHigh)
              listalart.add(output2.get(k));
          }
        System.out.println("Here we will list the results for the alert:");
        // Sends one row of output2 per tick, rate*1000 ms apart, starting at once from its first
        // row.
        rating=0;
        Timer timer=new Timer();
        // The first tick runs at once and each later one comes rate*1000 ms apart; for example,
        // rate 30 sends a row every 30 seconds.
        timer.schedule(new TimerTask()
        {
          public void run()
          {
            try
            {
              KeyValueList setTempm = new KeyValueList();
              setTempm.addPair("MsgID", "1004");
              setTempm.addPair("Date",(output2.get(rating))[0]);
              setTempm.addPair("HH",(output2.get(rating))[1]);
              setTempm.addPair("MM",(output2.get(rating))[2]);
              setTempm.addPair("SS",(output2.get(rating))[3]);

              setTempm.addPair("Temp",(output2.get(rating))[4]);

              if ((output2.get(rating))[4]!=null)
              {

                if (Float.parseFloat((output2.get(rating))[4]) <= alertLow || Float.parseFloat((output2.get(rating))[4]) >= alertHigh)
                {
                  // Alert rows are flagged "1" in the 1004 message and also sent as a 1005 message
                  // whose Time joins hour, minute and second with ":".
                  setTempm.addPair("Alert","1");
                  // send this alert to uploader
                  KeyValueList setTemp = new KeyValueList();
                  setTemp.addPair("MsgID", "1005");
                  setTemp.addPair("Date",(output2.get(rating))[0]);
                  setTemp.addPair("Time",(output2.get(rating))[1]+":"+(output2.get(rating))[2]+":"+(output2.get(rating))[3]);
                  setTemp.addPair("Temp",(output2.get(rating))[4]);
                  setTemp.addPair("Alert","Alert");
                  System.out.println("Send to Uploader..");
                  mEncoder.sendMsg(setTemp, universal.getOutputStream());
                }
                else
                {
                  setTempm.addPair("Alert","0");
                  if (allData==true)
                  {
                    //   send this temp to uploader as normal
                    KeyValueList setTemp = new KeyValueList();
                    setTemp.addPair("MsgID", "1005");
                    setTemp.addPair("Date",(output2.get(rating))[0]);
                    setTemp.addPair("Time",(output2.get(rating))[1]+":"+(output2.get(rating))[2]+":"+(output2.get(rating))[3]);
                  setTemp.addPair("Temp", (output2.get(rating))[4]);
                    setTemp.addPair("Alert","Normal");
                    System.out.println("Send to Uploader..");
                    mEncoder.sendMsg(setTemp, universal.getOutputStream());

                  }
                }
              }

              System.out.println("Send to GUI...");
              System.out.println("Send to GUI...:"+(output2.get(rating))[4]);
              // The 1004 message goes out for every row, alert or not, after any 1005 message for
              // that row.
              mEncoder.sendMsg(setTempm, universal.getOutputStream());
            }
            catch (IOException e)
            {
              e.printStackTrace();
              System.out.println(e.toString());
              System.out.println("Could not find file");
            }
            // rating advances after each send; once it passes the last index of output2, the timer
            // is cancelled and purged, so no further ticks run.
            rating++;
            if(rating>output2.size()-1)
            {
              timer.cancel();
              timer.purge();
              return;
            }
          }
        },0,rate*1000);

        break;
      }

      case 24: //activate algorithm
      {
        System.out.println("Algorithm Activated");
        break;
      }
      case 25: //deactivate algorithm
      {
        System.out.println("Algorithm Deactivated");
        break;
      }
      case 26: // connect to SISServer successful
      {
        System.out.println("Connect to SISServer successful.");
        break;
      }
      case 22: // kill yourself
      {
        // Message 22 ends the whole process at once, including any timer still sending.
        System.exit(0);
        break;
      }
      default:
        break;
    } // end of switch
  } // end of ProcessMsg()
} // end of class
