package standin;

import java.util.Arrays;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * STAND-IN, not part of the product: a sound device for machines without a sound card, on the
 * classpath of the tests and of the README's stand-in start only. It gives a sound card with an
 * input and an output, and an output device that another program holds (every open fails).
 * With -Dstandin.devices=none it gives nothing, as on a machine without any sound device.
 */
public class StandInMixerProvider extends MixerProvider {
    private static final StandInMixer[] MIXERS = {
        new StandInMixer("Stand-in sound card", true, false),
        new StandInMixer("Stand-in busy output", false, true)
    };

    public Mixer.Info[] getMixerInfo() {
        if ("none".equals(System.getProperty("standin.devices"))) return new Mixer.Info[0];
        return Arrays.stream(MIXERS).map(Mixer::getMixerInfo).toArray(Mixer.Info[]::new);
    }

    public Mixer getMixer(Mixer.Info info) {
        for (StandInMixer mixer : MIXERS) if (mixer.getMixerInfo().equals(info)) return mixer;
        throw new IllegalArgumentException("No stand-in mixer " + info);
    }
}
