import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Client for the SISServer on local port 7999 that, once told by message 1003, replays sensor
 * readings from a text file to the monitor as message 1006.
 */
public class CreateInputProcessor
{
  static OutputStream outstream;
  static MsgEncoder mEncoder;
  static Socket universal;
  /**
   * Index of the next reading to send; the timer thread advances it by one per tick and each 1003
   * resets it.
   */
  static int cont=0;

  public static void main(String args[]) throws Exception
  {
    universal = new Socket("127.0.0.1",7999);
    mEncoder = new MsgEncoder();
    MsgDecoder mDecoder = new MsgDecoder(universal.getInputStream());

    KeyValueList aList=new KeyValueList();
    aList.addPair("MsgID","23"); //connect to SISServer msg
    aList.addPair("Description","Connect to SISServer");
    aList.addPair("Name","InputProcessor");

    mEncoder.sendMsg(aList,universal.getOutputStream());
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

    MsgID = Integer.parseInt(aMsg.getValue("MsgID"));
    switch(MsgID)
    {
      case 1003: //GUIToInput
      {
        System.out.println("Message MsgName:GUIToInput MsgID:1003 received, start processing.");

        // every tick, send the next sensor reading to the monitor, from the first one
        cont=0;
        final Timer timer=new Timer();
        timer.schedule(new TimerTask()
        {
          public void run()
          {
            try
            {
              // The whole file is reopened and reread on every tick, which keeps only the row at
              // cont.
              String filename="TempSensor";
              BufferedReader in=new BufferedReader(new FileReader(filename+".txt"));
              String buf_in=null;
              String[] tempsList=new String[158];
              // Skips the header line of the file.
              in.readLine();

              for(int i=0;i<tempsList.length;i++)
              {
                buf_in=in.readLine();
                tempsList[i]=buf_in;
              }
              in.close();
              // Column 1 holds the temperature and column 2 the date-time; the timer stops after the
              // last row read.
              String []output1=tempsList[cont].split(",");
              KeyValueList setTemp = new KeyValueList();

              setTemp.addPair("MsgID", "1006"); // MsgName: InputToMonitor
              setTemp.addPair("Temp_enable", "true");
              setTemp.addPair("Date", output1[2]);
              setTemp.addPair("Temp", output1[1]);

              System.out.println("Send to Monitor...");
              mEncoder.sendMsg(setTemp, universal.getOutputStream());
              cont++;
              if(cont==tempsList.length)
                timer.cancel();
            }
            catch (IOException e)
            {
              System.out.println(e.toString());
              System.out.println("Could not find file");
            }
          } // end of run()
        }, 0, 50);
        break;

      }
      case 24: //activate
      {
        System.out.println("Algorithm Activated");
        break;
      }
      case 25: //deactivate
      {
        System.out.println("Algorithm Deactivated");
        break;
      }
      case 26: // connect to SISServer successful
      {
        System.out.println("Connect to SISServer successful.");
        break;
      }
      case 22: //kill
      {
        System.exit(0);
        break;
      }
      default:
        break;
    } // end of switch
  } // end of ProcessMsg()
} // end of class
