// Stand-in for the handset's tone player (a device): there is no sound here.
package com.nokia.mid.sound;

public class Sound
{
    public Sound(byte[] data, int type)
    {
    }

    public void setGain(int gain)
    {
    }

    public void play(int loops)
    {
    }

    public void stop()
    {
    }
}
