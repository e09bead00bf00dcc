// Stand-in for the ad service: no ad and no network. showAtStart starts the main app as the
// service does once its ad is done; showAtEnd ends the MIDlet.
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager
{
    public static boolean startMainApp;

    private final MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config)
    {
        this.midlet = midlet;
    }

    public void showAtStart()
    {
        startMainApp = true;
        try
        {
            midlet.getClass().getMethod("constructorMainApp").invoke(midlet);
            midlet.getClass().getMethod("startMainApp").invoke(midlet);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public void showAtEnd()
    {
        midlet.notifyDestroyed();
    }
}
