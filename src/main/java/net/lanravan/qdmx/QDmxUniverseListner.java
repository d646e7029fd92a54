package net.lanravan.qdmx;

public interface QDmxUniverseListner {

    void stoppedListening();

    void newFrame(int uid, short[] data);

}
