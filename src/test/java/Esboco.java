/*
 * A test harness that runs the sketch on its own animation thread and steps it one frame at a
 * time. It can also read its samples by reflection, feed serial bytes and post key and mouse
 * events. inicia() launches the sketch, and quadro() asks for one redraw and blocks until
 * frameCount moves. So every helper that changes state is followed by quadro() to let draw() act
 * on it. Bytes pass through the concurrent queue bytes: the test thread adds them and a mocked
 * Serial hands them to the sketch's receiving thread. ComEsboco gives each test a fresh sketch in
 * a temporary folder and closes it afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.serial.Serial;

// pocBlue started as PApplet.main() starts it, but with noLoop() after setup(): each test runs its
// frames one at a time with quadro(). No port search is started unless a test asks for one.
class Esboco extends pocBlue {
    /**
     * Last coordinate passed to detalhamento, so tests can compare it with the chart's own
     * mapping. A test sets it to null to see that no coordinate arrives.
     */
    PVector dica;
    /**
     * Written by the test thread and polled from the sketch's receiving thread, so it must be a
     * concurrent queue.
     */
    ConcurrentLinkedQueue<Integer> bytes = new ConcurrentLinkedQueue<Integer>();
    /**
     * Captures everything the sketch prints, so tests can search for its messages.
     */
    ByteArrayOutputStream saida = new ByteArrayOutputStream();

    static Esboco inicia(File pasta) {
        Esboco p = new Esboco();
        p.createdThread = true;
        p.tableName = new File(pasta, "dados.csv").getPath();
        // Samples go into the table only when a test moves intervalStore back
        p.intervalStore = Long.MAX_VALUE;
        // System.out is swapped before the sketch starts, so output from setup() on is captured.
        // Autoflush keeps saida current for every check.
        System.setOut(new PrintStream(p.saida, true));
        PApplet.runSketch(new String[] {"pocBlue"}, p);
        // Blocks until frameCount reaches 2, so setup() is over before the test touches the
        // sketch. It fails after espera's 10 seconds.
        espera(() -> p.frameCount >= 2);
        return p;
    }

    public void setup() {
        super.setup();
        noLoop();
    }

    public void detalhamento(PVector coord) {
        dica = coord;
        super.detalhamento(coord);
    }

    /**
     * Restoring the real standard output keeps the next test's messages out of this sketch's
     * buffer.
     */
    void fecha() {
        close = true;
        dispose();
        getSurface().setVisible(false);
        System.setOut(new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true));
    }

    /**
     * Polls every millisecond and fails the test with "timed out" after 10 seconds. A condition
     * already true returns at once.
     */
    static void espera(BooleanSupplier condicao) {
        long limite = System.currentTimeMillis() + 10000;
        while (!condicao.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < limite, "timed out");
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void quadro() {
        // frameCount is read before redraw(). Otherwise a frame that finished in between would be
        // missed, and with noLoop() no further frame would come until the timeout.
        int f = frameCount;
        redraw();
        espera(() -> frameCount > f);
    }

    // A serial port that hands out the bytes queued in `bytes`; draw() then starts recebimento()
    Serial conecta() {
        btserial = mock(Serial.class);
        // available() reports the queue size and read() takes its head, so the sketch reads the
        // queued bytes in order.
        when(btserial.available()).thenAnswer(i -> bytes.size());
        when(btserial.read()).thenAnswer(i -> bytes.poll());
        tryBluetooth = true;
        quadro();
        return btserial;
    }

    // Sends each sample as a frame and waits until it is decoded. The pause keeps two samples
    // from sharing a millisecond, which the derivative divides by.
    void envia(int[]... amostras) {
        // Each value is sent high byte first. For example, 30000 (0x7530) becomes 117 then 48.
        for (int[] a : amostras) {
            int n = dados.size();
            bytes.add(240);
            bytes.add(240);
            for (int v : a) {
                bytes.add(v >> 8);
                bytes.add(v & 0xff);
            }
            // This waits for a new sample after every frame, so a frame that yields no sample
            // makes the test time out.
            espera(() -> dados.size() > n);
            delay(2);
        }
    }

    // Each value differs from one sample to the next and has no 240 byte, for i below 50
    static int[] amostra(int i) {
        // i = 0 gives 30000, 50000, 45000, 4096, 8192. i = 49 gives 30049, 45247, 47450, 4145,
        // 8290. The y channel falls by 97 a step, so its derivative is never zero.
        return new int[] {30000 + i, 50000 - 97 * i, 45000 + 50 * i, 4096 + i, 8192 + 2 * i};
    }

    // Connects and receives n samples, then runs the frame that shows the charts screen
    void recebe(int n) {
        conecta();
        for (int i = 0; i < n; i++) {
            envia(amostra(i));
        }
        quadro();
        assertEquals(COMUNICACAO, estado);
    }

    /**
     * Every row is the same array object. That is harmless because envia only reads it.
     */
    static int[][] repete(int vezes, int... amostra) {
        int[][] r = new int[vezes][];
        java.util.Arrays.fill(r, amostra);
        return r;
    }

    /**
     * dados is viewed as a List, and the named field of sample i is read by reflection and turned
     * into an int. An unknown field name is rethrown as a RuntimeException.
     */
    int campo(int i, String nome) {
        try {
            Object d = ((List<?>) dados).get(i);
            Field f = d.getClass().getDeclaredField(nome);
            f.setAccessible(true);
            return ((Number) f.get(d)).intValue();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A frame runs after the press and another after the release. draw() therefore sees the key
     * down once and then up, as a real keystroke.
     */
    void tecla(char k, int codigo) {
        postEvent(new KeyEvent(null, millis(), KeyEvent.PRESS, 0, k, codigo));
        quadro();
        postEvent(new KeyEvent(null, millis(), KeyEvent.RELEASE, 0, k, codigo));
        quadro();
    }

    /**
     * Left-button press and release at the same point, each followed by a frame.
     */
    void clique(int mx, int my) {
        postEvent(new MouseEvent(null, millis(), MouseEvent.PRESS, 0, mx, my, LEFT, 1));
        quadro();
        postEvent(new MouseEvent(null, millis(), MouseEvent.RELEASE, 0, mx, my, LEFT, 1));
        quadro();
    }
}

// Each test gets a sketch of its own, saving dados.csv in a temporary folder
abstract class ComEsboco {
    /**
     * JUnit gives every test a new temporary folder, so each dados.csv starts empty.
     */
    @TempDir
    File pasta;
    Esboco p;

    @BeforeEach
    void inicia() {
        p = Esboco.inicia(pasta);
    }

    /**
     * Runs even when the test fails. The window is closed and System.out restored before the next
     * sketch starts.
     */
    @AfterEach
    void fecha() {
        p.fecha();
    }
}
