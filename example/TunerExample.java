import dev.f4max.opticore.perf.PerformanceTuner;

/**
 * Creates a tuner, enables it, sets its three settings and prints them.
 * Arguments: the constructor's three key parts (the last a char code), then the new tick rate, buffer size and boost factor.
 */
public final class TunerExample {

    public static void main(String[] args) {
        int keyHigh = Integer.parseInt(args[0]);
        int keyMiddle = Integer.parseInt(args[1]);
        char keyLow = (char) Integer.parseInt(args[2]);
        // Packed as PerformanceTuner's constructor packs it
        long key = (long) keyHigh << 32 | (long) keyMiddle << 48 >>> 32 | (long) keyLow << 48 >>> 48;

        PerformanceTuner tuner = new PerformanceTuner(keyHigh, keyMiddle, keyLow);
        tuner.enable(new Object[] {key});
        tuner.setTickRate(new Object[] {key, Integer.parseInt(args[3])});
        tuner.setBufferSize(new Object[] {key, Integer.parseInt(args[4])});
        tuner.setBoostFactor(new Object[] {Double.parseDouble(args[5]), key});

        System.out.println("prepared: " + tuner.isPrepared(new Object[] {key}));
        System.out.println("tick rate: " + tuner.getTickRate(new Object[] {key}));
        System.out.println("buffer size: " + tuner.getBufferSize(new Object[] {key}));
        System.out.println("boost factor: " + tuner.getBoostFactor(new Object[] {key}));
    }
}
