/*
 * Streams sensor frames from a serial port, plots three axes labelled X, Y and Z plus two EMG
 * channels in real time, counts steps, tracks standing versus sitting, and saves the received
 * samples to a CSV file. draw() runs a two-state machine. In the connection state a worker thread
 * cycles through serial ports until one opens; a second thread then decodes frames into the shared
 * dados list and raises blueConectado on the first full frame. The communication state reads a
 * sliding window of dados starting at inicioPlot and feeds the charts and detectors. Every five
 * seconds it moves the samples already scrolled past into the table and drops them from the list.
 * Keyboard and mouse input go through small FIFO queues that the two text boxes read and that
 * attEvents trims by one entry per frame.
 */
import gifAnimation.Gif;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.gicentre.utils.stat.XYChart;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;
import processing.data.Table;
import processing.data.TableRow;
import processing.event.MouseEvent;
import processing.serial.Serial;

/**
 * The sketch itself: PApplet calls settings, setup and then draw once per frame on its animation
 * thread. tryBluetooth and recebimento run on threads started with thread() and share flags with
 * draw through ordinary fields.
 */
public class pocBlue extends PApplet {
    /**
     * Values of estado, the screen state that draw() switches on.
     */
    final int CONEXAO = 0;
    final int COMUNICACAO = 1;

    /**
     * Step threshold: XF must rise to 30000 plus this value and then fall to 30000 minus it; with
     * 5000 that is 35000 and then 25000. It is overwritten every frame from the parametroPasso
     * text box.
     */
    int PARAMETROPASSO = 5000;
    /**
     * Standing threshold compared against the filtered Z value ZF; above it counts as standing. It
     * is overwritten every frame from the parametroLevanta text box.
     */
    int PARAMETROLEVANTA = 40000;

    /**
     * Number of samples shown in each chart window; mouseWheel keeps it between 5 and 50.
     */
    int tempoDiv = 30;

    Serial btserial;
    /**
     * Written only by draw() and compared against the two constants above; recebimento declares
     * its own local estado for frame parsing.
     */
    int estado = CONEXAO;
    /**
     * Set by recebimento after each complete frame and cleared by it after five seconds without
     * one; draw() uses it to leave or return to the connection screen.
     */
    boolean blueConectado = false;
    /**
     * Set by tryBluetooth once a port opens and cleared by recebimento on timeout. While it is
     * true, draw() starts the receiver and conexao() starts no new search.
     */
    boolean tryBluetooth = false;

    /**
     * One decoded frame: five 16-bit readings, tempo in milliseconds since the first frame, and
     * for each reading 45 times the absolute change from the previous frame divided by the elapsed
     * milliseconds.
     */
    private class Dado {
        int x;
        int y;
        int z;
        int emg1;
        int emg2;
        long tempo;
        int derX;
        int derY;
        int derZ;
        int derEMG1;
        int derEMG2;
    }

    // Shared by the receiving thread, which adds, and the draw thread, which reads and removes, so
    // each call holds the list's lock.
    List<Dado> dados = Collections.synchronizedList(new ArrayList<Dado>());

    Gif blueLoading;

    /**
     * Every chart is scaled to 0..65535, the full range of a two-byte reading; the field x and the
     * local x in recebimento are unrelated.
     */
    XYChart x;
    XYChart y;
    XYChart z;
    XYChart emg1;
    XYChart emg2;

    /**
     * Only grows: rows are appended at each save and never removed, so every saveTable call
     * rewrites the whole history.
     */
    Table table;
    String tableName = "dados.csv";
    /**
     * True when the last saveTable threw NullPointerException. It shows the warning box and leaves
     * intervalStore unchanged, so the save is tried again on the next unpaused frame.
     */
    boolean arquivoAberto = false;

    PImage erro;

    PFont fonte;

    /**
     * initTime is fixed at the first decoded frame and is the zero for Dado.tempo. initTimeGraph
     * is the millis() value when the receiver thread starts and is subtracted from tempo to give
     * the chart x values.
     */
    long initTime = 0;
    long initTimeGraph = 0;
    boolean pausa = false;
    boolean tempoIniciado = false;
    /**
     * Index in dados of the first sample in the chart window. It advances by one per plotted frame
     * and is reset to dados.size() on a pause toggle or disconnect, so the window jumps to fresh
     * data. It is reset to 0 after a save removes the older samples.
     */
    int inicioPlot = 0;
    /**
     * Set by exit() so that recebimento stops its port and returns.
     */
    boolean close = false;

    /**
     * Readings and time of the previous frame, written only by recebimento, used for the
     * derivative columns.
     */
    int preX = 0;
    int preY = 0;
    int preZ = 0;
    int preEMG1 = 0;
    int preEMG2 = 0;
    long preTime = 0;

    /**
     * Time of the last successful save; field initializers run when the sketch object is
     * constructed.
     */
    long intervalStore = millis();

    TextBox parametroLevanta = new TextBox();
    TextBox parametroPasso = new TextBox();


    /**
     * keyboardEvents[0] queues key characters and keyboardEvents[1] the matching keyCodes;
     * mouseEvents queues mouse button codes.
     */
    public Event[] keyboardEvents = new Event[2];
    public Event mouseEvents = new Event();

    /**
     * Pushes to both queues on every press, so the character and keyCode queues stay the same
     * length and attEvents drops matching entries.
     */
    public void keyPressed(){
            keyboardEvents[0].put(key);
            keyboardEvents[1].put(keyCode);
    }

    public void mousePressed() {
        mouseEvents.put(mouseButton);
    }

    /**
     * Configures the charts, CSV columns, font, key queues and the two text boxes; keyPressed and
     * every TextBox call rely on the keyboardEvents entries created here.
     */
    public void setup() {
        background(0xff021B35);

        blueLoading = new Gif(this, "blueloading.gif");
        blueLoading.play();

        erro = loadImage("erro.png");

        x = new XYChart(this);
        x.setMaxY(65535);
        x.setMinY(0);
        x.setLineWidth(2);
        x.showXAxis(true);
        x.showYAxis(true);

        y = new XYChart(this);
        y.setMaxY(65535);
        y.setMinY(0);
        y.setLineWidth(2);
        y.showXAxis(true);
        y.showYAxis(true);

        z = new XYChart(this);
        z.setMaxY(65535);
        z.setMinY(0);
        z.setLineWidth(2);
        z.showXAxis(true);
        z.showYAxis(true);

        emg1 = new XYChart(this);
        emg1.setMaxY(65535);
        emg1.setMinY(0);
        emg1.setLineWidth(2);
        emg1.showXAxis(true);
        emg1.showYAxis(true);

        emg2 = new XYChart(this);
        emg2.setMaxY(65535);
        emg2.setMinY(0);
        emg2.setLineWidth(2);
        emg2.showXAxis(true);
        emg2.showYAxis(true);

        // These column names must match the names passed to setLong and setInt when saving.
        table = new Table();

        table.addColumn("Tempo");
        table.addColumn("X");
        table.addColumn("Y");
        table.addColumn("Z");
        table.addColumn("EMG1");
        table.addColumn("EMG2");
        table.addColumn("Modulo da derivada X");
        table.addColumn("Modulo da derivada Y");
        table.addColumn("Modulo da derivada Z");
        table.addColumn("Modulo da derivada EMG1");
        table.addColumn("Modulo da derivada EMG2");

        fonte = loadFont("ProcessingSansPro-Semibold-48.vlw");
        textFont(fonte);

        keyboardEvents[0] = new Event();
        keyboardEvents[1] = new Event();

        // Both boxes follow the same sequence. curSizeX and curSizeY stay 0 until sizeTextBox sets
        // them. posTextBox gives the box centre because drawTextBox draws in CENTER mode.
        parametroLevanta.defineName("parametroLevanta");
        parametroLevanta.sizeTextBox(100,25);
        parametroLevanta.posTextBox(925,5);
        parametroLevanta.defineForm("rect");
        parametroLevanta.defineFillColor(255);
        parametroLevanta.defineCursor("TEXT");
        parametroLevanta.defineTextFont("ProcessingSansPro-Semibold-48.vlw",20);
        parametroLevanta.definePassinAction("noAction");
        // The starting text is the field default, so the first parse in comunicacao() keeps it.
        parametroLevanta.text = str(PARAMETROLEVANTA);

        parametroPasso.defineName("parametroPasso");
        parametroPasso.sizeTextBox(100,25);
        parametroPasso.posTextBox(1225,5);
        parametroPasso.defineForm("rect");
        parametroPasso.defineFillColor(255);
        parametroPasso.defineCursor("TEXT");
        parametroPasso.defineTextFont("ProcessingSansPro-Semibold-48.vlw",20);
        parametroPasso.definePassinAction("noAction");
        parametroPasso.text = str(PARAMETROPASSO);
    }

    /**
     * Prevents a second receiver thread from starting; recebimento clears it when it gives up
     * after a timeout.
     */
    boolean createdThreadRecebimento = false;
    public void draw() {
        switch (estado) {
            case CONEXAO:
                conexao();
                if (tryBluetooth){
                        if(!createdThreadRecebimento){
                            // Zero for the charts' time axis, taken just before the receiver
                            // starts.
                            initTimeGraph = millis();
                            thread("recebimento");
                            createdThreadRecebimento = true;
                        }
                    // blueConectado turns true only after a whole frame arrives, so the loading
                    // animation stays until data flows, not just until a port opens.
                    if(blueConectado){
                        estado = COMUNICACAO;
                        background(0xff021B35);
                    }
                }
                break;
            case COMUNICACAO:
                comunicacao();
                // While paused, the screen stays on the charts even if the link drops.
                if (!blueConectado && !pausa) {
                    estado = CONEXAO;
                    background(0xff021B35);
                }
                break;
        }

        // Runs after all drawing, so each queued input event is visible to TextBox for exactly one
        // frame.
        attEvents();
    }

    boolean createdThread = false;
    boolean passarEstado = false;

    /**
     * Draws the loading animation at the display centre and starts at most one port search, and
     * only while no port is open.
     */
    public void conexao() {
       imageMode(CENTER);

       image(blueLoading, displayWidth/2, displayHeight/2);

       if (!createdThread && !tryBluetooth){
            createdThread = true;
            thread("tryBluetooth");
        }
    }

    /**
     * Index of the next port to try; kept between passes so the search rotates through
     * Serial.list() instead of restarting at the first port.
     */
    int c1 = 0;
    // Cycles through the available serial ports until one opens
    public void tryBluetooth(){
        // Busy loop with no pause. Each failed open at 9600 baud throws a RuntimeException that is
        // ignored. With no ports at all, index 0 throws ArrayIndexOutOfBoundsException, which is
        // also caught, so the loop keeps polling until a port appears.
        while(true) {
            if (c1 >= Serial.list().length) {
                c1 = 0;
            }
            try {
                btserial = new Serial(this, Serial.list()[c1], 9600);
            } catch (RuntimeException e) {
            }
            c1++;
            if (btserial != null) {
                tryBluetooth = true;
                break;
            }
        }
        // Lets conexao() start a fresh search after a later disconnect.
        createdThread = false;
    }

    long interval = millis();
    long intervalTest = millis();
    int contDoc = 0;

    // Reads frames from the serial port: sync bytes, then five 16-bit values
    public void recebimento(){
        // Time of the last complete frame; starting it here gives the port five seconds to deliver
        // its first frame.
        long blueInterval = millis();
        // Local parser state: 0 waits for the sync pair and 1 collects the payload. cont counts
        // sync bytes in state 0 and payload bytes in state 1.
        int estado = 0;
        int cont = 0;
        int datain = 1;
        int x = 0;
        int y = 0;
        int z = 0;
        int emg1 = 0;
        int emg2 = 0;

        while (true) {
            switch (estado) {
                case 0:
                    // Reads at most one byte per pass; cont counts consecutive 240 bytes, and any
                    // other byte resets it.
                    if (btserial.available() > 0) {
                        datain = btserial.read();
                        if (datain == 240) {
                            cont++;
                        } else {
                            cont = 0;
                        }
                    }
                    // Two 240s in a row mark a frame start. The readings are zeroed because they
                    // are built up by shifting.
                    if (cont == 2) {
                        cont = 0;
                        x = 0;
                        y = 0;
                        z = 0;
                        emg1 = 0;
                        emg2 = 0;
                        estado = 1;
                    }
                    break;
                case 1:
                    if (btserial.available() > 0) {
                        datain = btserial.read();
                        // Payload bytes are taken big-endian in pairs: bytes 1-2 are x, 3-4 y, 5-6
                        // z, 7-8 emg1 and 9-10 emg2. For bytes 0x12 then 0x34, x becomes 0x12 << 8
                        // | 0x34 = 4660.
                        if (datain != 240) {
                            cont++;
                            if (cont <= 2) {
                                x = x << 8;
                                x = x | datain;
                            } else if (cont <= 4) {
                                y = y << 8;
                                y = y | datain;
                            } else if (cont <= 6) {
                                z = z << 8;
                                z = z | datain;
                            } else if (cont <= 8) {
                                emg1 = emg1 << 8;
                                emg1 = emg1 | datain;
                            } else if (cont <= 10) {
                                emg2 = emg2 << 8;
                                emg2 = emg2 | datain;
                            }

                            // The tenth byte completes the frame, and the parser goes back to
                            // waiting for sync.
                            if (cont == 10) {
                                cont = 0;
                                estado = 0;

                                Dado medicao = new Dado();

                                // The first frame fixes the time origin, so its tempo is 0.
                                if(!tempoIniciado){
                                    initTime = millis();
                                    tempoIniciado = true;
                                }

                                medicao.tempo = millis() - initTime;
                                medicao.x = x;
                                medicao.y = y;
                                medicao.z = z;
                                medicao.emg1 = emg1;
                                medicao.emg2 = emg2;

                                // A frame at tempo 0 skips the derivatives, which stay 0, so the
                                // first frame does not divide by zero. Example: x going from 1000
                                // to 1300 between frames 10 ms apart gives 45 * 300 / 10 = 1350,
                                // with integer division truncating.
                                if(medicao.tempo != 0){
                                    medicao.derX = 45*abs(medicao.x - preX)/((int) (medicao.tempo - preTime));
                                    medicao.derY = 45*abs(medicao.y - preY)/((int) (medicao.tempo - preTime));
                                    medicao.derZ = 45*abs(medicao.z - preZ)/((int) (medicao.tempo - preTime));
                                    medicao.derEMG1 = 45*abs(medicao.emg1 - preEMG1)/((int) (medicao.tempo - preTime));
                                    medicao.derEMG2 = 45*abs(medicao.emg2 - preEMG2)/((int) (medicao.tempo - preTime));
                                }

                               preX = medicao.x;
                               preY = medicao.y;
                               preZ = medicao.z;
                               preEMG1 = medicao.emg1;
                               preEMG2 = medicao.emg2;
                               preTime = medicao.tempo;

                                // The synchronized list makes this add atomic with respect to the
                                // draw thread's get and remove calls.
                                dados.add(medicao);

                                blueInterval = millis();
                                blueConectado = true;
                            }
                    }else{
                            // A 240 inside the payload aborts the frame and counts as the first
                            // sync byte, so a following 240 starts a new frame at once.
                            cont = 1;
                            estado = 0;
                        }
                    }
                    break;
            }

            // Five seconds without a complete frame counts as a disconnect. The port is stopped,
            // inicioPlot moves the charts past existing samples, and the flags are reset so draw()
            // and conexao() start a new search and later a new receiver.
            if(millis() - blueInterval >= 5000){
               println("Bluetooth Desconectado");
                btserial.stop();
                // Dropped, so the next search only ends on a port that opens.
                btserial = null;
                cont = 0;
                inicioPlot = dados.size();
                blueConectado = false;
                tryBluetooth = false;
                createdThreadRecebimento = false;
                return;
            }

            // Checked on every pass, so exit() can end this thread within one pass.
            if(close){
                println("closing thread");
                btserial.stop();
                return;
            }

            // Pauses about a millisecond per pass, so the thread reads at most one byte per
            // millisecond.
            delay(1);

        }

    }
    /**
     * keyPressed state from the previous frame, so holding space toggles pause only once.
     */
    boolean controlKey = false;
    /**
     * Chart mode: val plots the readings and der plots the derivative columns; the two checkboxes
     * always set them to opposite values.
     */
    boolean val = true;
    boolean der = false;

    /**
     * Filtered values used by the detectors. XF is just the raw x (weights 0 and 1), while YF and
     * ZF are moving averages that keep 90% of the old value and add 10% of the new one. They
     * update only while val is true, so in der mode the detectors see the last values.
     */
    float XF = 0;
    float YF = 0;
    float ZF = 0;

    float XFANT = 0;

    long tempoLev = millis();
    long tempoSen = millis();
    /**
     * Posture and step detector state, updated once per plotted frame in comunicacao().
     */
    boolean levantado = false;
    boolean pico = false;
    boolean mudanca = false;
    boolean estadoAnt = false;
    boolean possivelPasso = false;

    /**
     * Start times of the 500 ms peak window and the 1000 ms posture change window.
     */
    long tempoPico = millis();
    long tempoMudanca = millis();
    long tempoPossivelPasso = millis();

    int contPassos = 0;

    /**
     * Runs once per frame: toggles pause on space, then plots a window of tamDados samples from
     * inicioPlot and runs the posture and step detectors on it. It saves scrolled samples every
     * five seconds. It then draws the charts, hover details, mode checkboxes, status text and text
     * boxes, and finally reads the thresholds back from those boxes.
     */
    public void comunicacao(){
        // The window size is tempoDiv, but never more samples than exist.
        int tamDados = tempoDiv;
        if(tamDados > dados.size())
        tamDados = dados.size();

        // Fires only on the frame where space goes down. Both pausing and resuming move inicioPlot
        // to the newest sample, so the plot resumes with fresh data.
        if(key == ' ' && keyPressed && !controlKey){
           pausa = !pausa;
           inicioPlot = dados.size();
        }

        controlKey = keyPressed;

        if(!pausa){
            float[] xx = new float[tamDados];
            float[] xy = new float[tamDados];

            float[] yx = new float[tamDados];
            float[] yy = new float[tamDados];

            float[] zx = new float[tamDados];
            float[] zy = new float[tamDados];

            float[] emg1x = new float[tamDados];
            float[] emg1y = new float[tamDados];

            float[] emg2x = new float[tamDados];
            float[] emg2y = new float[tamDados];

            // Plots only when at least one sample exists beyond the window; with inicioPlot 10 and
            // tamDados 30 the list needs 41 samples. Otherwise the charts keep their last data and
            // inicioPlot does not move.
            if(tamDados + inicioPlot < dados.size()){

                // The window moves by one sample per frame, so each sample passes through the YF
                // and ZF filters once per frame it stays in view, up to tamDados times.
                for(int c1 = inicioPlot; c1 < tamDados + inicioPlot; c1++){
                    xx[c1-inicioPlot] = dados.get(c1).tempo - initTimeGraph;
                    if(val){
                        XF = 0*XF+1*dados.get(c1).x;
                        xy[c1-inicioPlot] = XF;
                    }else if(der) {
                        xy[c1 - inicioPlot] = dados.get(c1).derX;
                    }

                    yx[c1-inicioPlot] = dados.get(c1).tempo - initTimeGraph;
                    if(val){
                        YF = 0.9f*YF+0.1f*dados.get(c1).y;
                        yy[c1 - inicioPlot] = YF;
                    }else if(der){
                        yy[c1 - inicioPlot] = dados.get(c1).derY;
                    }

                    zx[c1-inicioPlot] = dados.get(c1).tempo - initTimeGraph;
                    if(val){
                        ZF = 0.9f*ZF+0.1f*dados.get(c1).z;
                        zy[c1 - inicioPlot] = ZF;
                    }else if(der){
                        zy[c1 - inicioPlot] = dados.get(c1).derZ;
                    }

                    emg1x[c1-inicioPlot] = dados.get(c1).tempo - initTimeGraph;
                    if(val){
                        emg1y[c1 - inicioPlot] = dados.get(c1).emg1;
                    }else if(der){
                        emg1y[c1 - inicioPlot] = dados.get(c1).derEMG1;
                    }

                    emg2x[c1-inicioPlot] = dados.get(c1).tempo - initTimeGraph;
                    if(val){

                        emg2y[c1 - inicioPlot] = dados.get(c1).emg2;
                    }else if(der){
                        emg2y[c1 - inicioPlot] = dados.get(c1).derEMG2;
                    }

                    }

                // Uses ZF after the whole window has been filtered. Each crossing of the threshold
                // prints once and starts the change window.
                if(ZF > PARAMETROLEVANTA) {
                    if(!estadoAnt){
                        println("Levantou");
                        mudanca = true;
                        tempoMudanca = millis();
                    }
                    levantado = true;
                    estadoAnt = true;
                }else {
                    if(estadoAnt){
                        println("Sentou");
                        mudanca = true;
                        tempoMudanca = millis();
                    }
                    levantado = false;
                    estadoAnt = false;
                }

                // For 1000 ms after a posture change, steps are not counted.
                if(mudanca && millis()-tempoMudanca >= 1000)
                    mudanca = false;

               // A step starts when XF reaches 30000 + PARAMETROPASSO or more, which sets pico and
               // restarts its timer on every frame it stays high. It completes when XF falls to
               // 30000 - PARAMETROPASSO or below within 500 ms of the last high frame. The timeout
               // is checked first, so a late drop counts nothing.
               if(XF >= PARAMETROPASSO + 30000) {
                    pico = true;
                    tempoPico = millis();
                }else if(pico){
                   if(millis() - tempoPico >= 500){
                       pico = false;
                   }else if(XF <= 30000 - PARAMETROPASSO){
                       pico = false;
                       possivelPasso = true;
                       tempoPossivelPasso = millis();
                   }
                }

                // The candidate is cleared either way, so each peak yields at most one count.
                if(possivelPasso){
                    if(!mudanca){
                        println("Deu um passo");
                        contPassos++;
                    }
                    possivelPasso = false;
                }

                x.setData(xx, xy);
                y.setData(yx, yy);
                z.setData(zx, zy);
                emg1.setData(emg1x, emg1y);
                emg2.setData(emg2x, emg2y);

                // Slides the window for the next frame.
                inicioPlot++;

                // Every five seconds, the samples before inicioPlot, already scrolled out, are
                // appended to the table, saved and removed from the front of dados. inicioPlot
                // then becomes 0, so it still points at the same sample. The receiver only appends
                // at the end, so these indices stay valid.
                if(millis() - intervalStore >= 5000) {
                    for (int c1 = 0; c1 < inicioPlot; c1++) {
                        TableRow newRow = table.addRow();
                        newRow.setLong("Tempo", dados.get(c1).tempo);
                        newRow.setInt("X", dados.get(c1).x);
                        newRow.setInt("Y", dados.get(c1).y);
                        newRow.setInt("Z", dados.get(c1).z);
                        newRow.setInt("EMG1", dados.get(c1).emg1);
                        newRow.setInt("EMG2", dados.get(c1).emg2);
                        newRow.setInt("Modulo da derivada X", dados.get(c1).derX);
                        newRow.setInt("Modulo da derivada Y", dados.get(c1).derY);
                        newRow.setInt("Modulo da derivada Z", dados.get(c1).derZ);
                        newRow.setInt("Modulo da derivada EMG1", dados.get(c1).derEMG1);
                        newRow.setInt("Modulo da derivada EMG2", dados.get(c1).derEMG2);

                    }
                    // A NullPointerException from saveTable is treated as the file being
                    // unavailable.
                    try {
                        saveTable(table, tableName);
                        arquivoAberto = false;
                    } catch (NullPointerException e) {
                        arquivoAberto = true;
                    }

                    // Samples are removed whether or not the save worked, since their rows are
                    // already in the table and go out with the next save.
                    for (int c1 = 0; c1 < inicioPlot; c1++) {
                        dados.remove(0);
                    }

                    inicioPlot = 0;

                    // Only a successful save restarts the five-second timer; after a failure the
                    // condition stays true and the save is retried on the next frame.
                    if(!arquivoAberto) {
                        intervalStore = millis();

                    }
                }

            }

        }else if(arquivoAberto){
            background(0xff021B35);
            imageMode(CENTER);
            image(erro,displayWidth/2,displayHeight/2);
            textAlign(CENTER);
            textSize(25);
            text("O Arquivo de Amazenamento esta sendo usado",displayWidth/2,displayHeight/2 + erro.height*4/5);
            inicioPlot = dados.size();
        }

        // Layout: the top row holds three charts, each (width-10)/3 wide, and the bottom row two
        // charts, each (width-10)/2 wide.
        background(0xff021B35);

        textSize(15);
        x.draw(10,20,(width-10)/3, (height-20)/2);
        y.draw(10 + (width-10)/3,20,(width-10)/3, (height-20)/2);
        z.draw(10 + 2*(width-10)/3,20,(width-10)/3, (height-20)/2);
        emg1.draw(10,20 + (height-10)/2,(width-10)/2,(height-85)/2);
        emg2.draw(10+ (width-10)/2,20 + (height-10)/2,(width-10)/2,(height-85)/2);

        // While paused, hovering over a chart shows the data coordinates under the pointer. A null
        // from getScreenToData means the pointer is outside the plotted area, and nothing is
        // drawn.
        if(pausa){
            PVector mouseCoord = new PVector();

            mouseCoord.x = mouseX;
            mouseCoord.y = mouseY;

            if(mouseX >= 10 && mouseX <= 10 +(width-10)/3 && mouseY >= 10 && mouseY <= 10 + (height-10)/2){
                if(x.getScreenToData(mouseCoord) != null)
                    detalhamento(x.getScreenToData(mouseCoord));
            }

            if(mouseX >= 10 + (width-10)/3 && mouseX <= 10 +(width-10)/3 + (width-10)/3 && mouseY >= 10 && mouseY <= 10 + (height-10)/2){
                if(y.getScreenToData(mouseCoord) != null)
                    detalhamento(y.getScreenToData(mouseCoord));
            }

            if(mouseX >= 10 + 2*(width-10)/3 && mouseX <= 10 +2*(width-10)/3 + (width-10)/3 && mouseY >= 10 && mouseY <= 10 + (height-10)/2){
                if(z.getScreenToData(mouseCoord) != null)
                    detalhamento(z.getScreenToData(mouseCoord));
            }

            if(mouseX >= 10 && mouseX <= 10 + (width-10)/2 && mouseY >= 10 + (height-10)/2 && mouseY <= 10 + (height-10)/2 + (height-75)/2 ){
                if(emg1.getScreenToData(mouseCoord) != null) {
                    detalhamento(emg1.getScreenToData(mouseCoord));

                }
            }

            if(mouseX >= 10 +(width-10)/2 && mouseX <= 10+ (width-10)/2 + (width-10)/2 && mouseY >= 10 + (height-10)/2 && mouseY <= 10 + (height-10)/2 + (height-75)/2 ){
                if(emg2.getScreenToData(mouseCoord) != null)
                    detalhamento(emg2.getScreenToData(mouseCoord));
            }
        }


        fill(255);
        textSize(20);
        text("Eixo X", 10 + (width-10)/6, 30);
        text("Eixo Y", 10 + (width-10)/3 + (width-10)/6, 30);
        text("Eixo Z", 10 + 2*(width-10)/3 + (width-10)/6, 30);
        text("EMG 1", 10 + (width-10)/4, 20 + (height-10)/2+10);
        text("EMG 2", 10 + (width-10)/2 + (width-10)/4, 20 + (height-10)/2+10);

        if(arquivoAberto){
            rectMode(CENTER);
            fill(255);
            rect(width/2, height/2, width*1/3 ,height*1/3);
            imageMode(CENTER);
            erro.resize(width*1/3/4,0);
            image(erro,width/2,height/2);
            textAlign(CENTER);
            fill(0);
            text("O arquivo de armazenamento está aberto", width/2,height/2+(height*1/3)/3);
        }

        // Checkbox colours are grey when hovered or selected and white otherwise. Clicks use the
        // held mousePressed state, so holding the button while hovering keeps reselecting the
        // mode.
        int corVal = 0xffffffff;
        int corDer = 0xffffffff;

        if(mouseX >=10 && mouseX <= 20 && mouseY >= 5 && mouseY <= 15){
            corVal = 0xffb4b2b2;

            if(mousePressed){
                val = true;
                der = false;
            }

        }else
            corVal = 0xffffffff;

        if(mouseX >=60 && mouseX <= 70 && mouseY >= 5 && mouseY <= 15){
            corDer = 0xffb4b2b2;

            if(mousePressed){
                val = false;
                der = true;
            }
        }else
            corDer = 0xffffffff;

        // Selection overrides hover, so the active mode stays grey.
        if(val) corVal = 0xffb4b2b2;
        if(der) corDer = 0xffb4b2b2;

        rectMode(CORNER);
        textAlign(LEFT);
        fill(corVal);
        rect(10,5,10,10);
        text("Val",22,15);
        fill(corDer);
        rect(60,5,10,10);
        text("|Der|",72,15);

        if(levantado)
            text("Levantado", 70+50+2,15);
        else
            text("Sentado", 70+50+2,15);

        text("Contador de passos: " + str(contPassos),360+50+2,15);

       text("Parametro Levanta: ",700,15);
       text("Parametro Passo: ",1000,15);

        // Each call draws its box and handles input for it, reading the shared event queues.
        parametroLevanta.TextBox();
        parametroPasso.TextBox();

        // Read back every frame, so an edited threshold applies to the detectors from the next
        // frame on.
        PARAMETROLEVANTA = parseInt(parametroLevanta.text);
        PARAMETROPASSO = parseInt(parametroPasso.text);
    }

    /**
     * Draws a 100 by 50 translucent box with the given data coordinates beside the pointer,
     * normally ending at the pointer's height. Within 100 px of the top it moves down 50 so it
     * starts at the pointer; mouseY 80 gives posY 130 and a box from 80 to 130.
     */
    public void detalhamento(PVector coord){
       int tamX = 100;
       int tamY = 50;
       int posY = mouseY;

       if(mouseY - tamY - tamY <= 0){
            posY = mouseY + tamY;
       }

      noStroke();
      fill(0xffafaaaa,50);
      rect(mouseX,posY-tamY,tamX,tamY);
      fill(255);
      text("X: " + coord.x,mouseX + tamX/10,posY-tamY*2/3);
      text("Y: " + coord.y,mouseX + tamX/10,posY-tamY*0.5f/3);
   }

    /**
     * Scrolling while streaming and unpaused changes tempoDiv by the wheel count, clamped to
     * 5..50. It flashes the window as a percentage, 50 / tempoDiv * 10, so 50 samples shows 10.0%
     * and 5 shows 100.0%.
     */
    public void mouseWheel(MouseEvent event){
                float e = event.getCount();
                int tamX = 50;
                int tamY = 25;

                int posY = mouseY;

                if(!pausa && blueConectado) {
                    tempoDiv += e;
                    if (tempoDiv < 5) {
                        tempoDiv = 5;
                    }

                    if (tempoDiv > 50) {
                        tempoDiv = 50;
                    }

                    if (mouseY - tamY - tamY <= 0) {
                        posY = mouseY + tamY;
                    }

                    noStroke();
                    fill(0xffafaaaa, 50);
                    rect(mouseX, posY - tamY, tamX, tamY);
                    fill(255);
                    text(nf(50f / tempoDiv * 10, 1, 1) + "%", mouseX + tamX / 10, posY - tamY * 1.5f / 3);
            }
    }

    /**
     * Sets close and waits a second so recebimento, which checks close on every pass, can stop the
     * serial port before the sketch exits.
     */
    public void exit(){
        close = true;
        delay(1000);
        super.exit();
    }

    // Discards the event consumed in this frame from each queue
    public void attEvents(){
        // Each queue loses only its head per frame, so several presses within one frame reach
        // TextBox over the following frames, one per frame.
        mouseEvents.removeOne();
        keyboardEvents[0].removeOne();
        keyboardEvents[1].removeOne();
    }

    // FIFO queue of input events
    class Event {
        /**
         * Singly linked node; LinkedList below holds the head, tail and count.
         */
        private class NODE {
            NODE next;
            int val;
        }
        private class LinkedList {
            NODE first;
            NODE last;
            int qtdEle;
        }
        LinkedList queue = new LinkedList();

        /**
         * Appends at the tail; when the queue is empty, the new node becomes both head and tail.
         */
        public void put(int event) {
            if (queue.qtdEle == 0) {
                queue.first = new NODE();
                queue.first.val = event;
                queue.last = queue.first;
            } else {
                NODE auxNode = new NODE();
                auxNode.val = event;
                queue.last.next = auxNode;
                queue.last = auxNode;
            }
            queue.qtdEle++;
        }

        /**
         * Peeks at the head without removing it and returns 0 when empty, so a queued 0 cannot be
         * told from an empty queue.
         */
        public int process() {
            if (queue.first != null) {
                return queue.first.val;
            }
            return 0;
        }

        /**
         * Drops the head, if any. Clearing last when the count reaches zero makes the next put
         * start a fresh list.
         */
        public void removeOne(){
            if (queue.first != null) {
                queue.first = queue.first.next;
                queue.qtdEle--;
            if (queue.qtdEle == 0) {
                    queue.last = null;
                }
            }
        }
    }

    /**
     * A clickable text field drawn in immediate mode: call TextBox() every frame after setting
     * size, position, form, fill, cursor, font and hover action. posX and posY are the centre;
     * sizeX and sizeY are the base size, and curSizeX and curSizeY the current, possibly
     * hover-grown, size.
     */
    class TextBox{
        String text = "";
        String nameTextBox = "";
        float sizeX = 0;
        float sizeY = 0;
        float curSizeX = 0;
        float curSizeY = 0;
        float posX = 0;
        float posY = 0;
        String form = "rect";
        PImage imageForm;
        int fillColor = 255;
        int curFillColor = 255;
        int colorText = 0;
        String cursor = "TEXT";
        /**
         * passingTextBox is 1 while the pointer is over the box; writingText is 1 while the box
         * has keyboard focus.
         */
        int passingTextBox = 0;
        int writingText = 0;
        PFont textFont;
        String passingAction = "noAction";
        PImage imageAction;

        /**
         * One frame of the box: hit test, cursor and hover effect, drawing, then editing when
         * focused. Drawing comes before changeText, so writeText has already set this box's font
         * when text widths are measured. Returns passing*10 + writing, so 11 when hovered and
         * focused.
         */
        public int TextBox(){
           verifyTextBox();

            drawCursor();

            drawTextBox();

            if(writingText == 1)
                changeText();
            return passingTextBox*10+writingText;
        }

        /**
         * Caret index in text, from 0 to text.length().
         */
        int textCursorCurPosition = 0;

        /**
         * Handles the key at the head of the character queue. Printable ASCII 32..126 is inserted
         * at the caret if the widened text still fits in sizeX; BACKSPACE removes the character
         * before the caret. Only the head is read, and attEvents drops it after the frame, so a
         * key is applied once per focused box.
         */
        public void changeText(){
            int letter = keyboardEvents[0].process();
            if(letter >= 32 && letter <= 126) {
                if (textWidth(text + str((char) letter)) <= sizeX) {
                    String textFirstPart;
                    String textSecondPart;
                    textFirstPart = text.substring(0, textCursorCurPosition);
                    textSecondPart = text.substring(textCursorCurPosition, text.length());
                    textFirstPart += str((char) letter);
                    text = textFirstPart + textSecondPart;
                    textCursorCurPosition++;
                }
            }else{
                switch(letter){
                    case BACKSPACE :
                        if (textCursorCurPosition > 0) {
                            text = text.substring(0, textCursorCurPosition - 1) + text.substring(textCursorCurPosition, text.length());
                            textCursorCurPosition--;
                        }
                        break;
                }
            }
            makeTextCursor();
        }

        /**
         * Start of the current caret blink cycle.
         */
        long t1 = 0;
        float[] textCursorPositions = new float[1000];

        /**
         * Draws the caret, then moves it. The caret sits at the box's left edge plus the width of
         * the text before it, matching where writeText starts the text, and shows for the first
         * 500 ms of each 1000 ms cycle. Left and Right from the keyCode queue move it within
         * 0..length.
         */
        public void makeTextCursor(){
            String textFirstPart;
            textFirstPart = text.substring(0, textCursorCurPosition);
            textCursorPositions[textCursorCurPosition] = posX + textWidth(textFirstPart);
            // Blinking text cursor
            if(millis() - t1 <= 500){
                rectMode(CENTER);
                rect(textCursorPositions[textCursorCurPosition] - curSizeX/2, posY, 1, textAscent());
                rectMode(CORNER);
            }else if(millis() - t1 >= 1000){
                t1 = millis();
            }
            switch(keyboardEvents[1].process()){
                case LEFT:
                    if(textCursorCurPosition > 0)
                        textCursorCurPosition--;
                    break;
                case RIGHT:
                    if(textCursorCurPosition < text.length())
                        textCursorCurPosition++;
                    break;
            }
            // A left click inside the box moves the cursor to the clicked character
            if(passingTextBox == 1 && mouseEvents.process() == LEFT){
                // The offset from the box's left edge is divided by the average character width,
                // rounded up, then clamped. With a left edge of 875 and text 50 px wide with 5
                // characters, a click at 898 gives 23 / 10 = 2.3, so the caret goes to 3.
                int map = ceil((mouseX - (posX - sizeX/2))/(textWidth(text)/text.length()));
                if(map < 0)
                    map = 0;
                if(map > text.length())
                    map = text.length();
                textCursorCurPosition = map;
            }
        }

        /**
         * Hovering sets passingTextBox. A left click inside gives focus, and any click outside or
         * Enter removes it. The hit test uses curSize, so a grown box is tested at its grown size.
         */
        public void verifyTextBox() {
            if (mouseX >= posX - curSizeX / 2 && mouseX <= posX + curSizeX / 2 && mouseY >= posY - curSizeY / 2 && mouseY <= posY + curSizeY / 2) {

                passingTextBox = 1;

                if (mouseEvents.process() == LEFT) {
                    writingText = 1;
                }
            }else {
                if(mouseEvents.process() != 0) {
                    writingText = 0;
                }
                passingTextBox = 0;
            }

            if(keyboardEvents[0].process() == ENTER){
                writingText = 0;
            }

        }

        int graduateColor = 0;

        int graduateSize = 0;

        /**
         * While hovered, sets the pointer shape and steps the hover effect once per frame:
         * changeColor adds 5 to the fill offset up to 100, and changeSize grows by 1 px up to 10.
         * When not hovered, the same effects step back toward zero.
         */
        public void drawCursor(){
            if(passingTextBox == 1){
                switch(cursor){
                    case "TEXT":
                        cursor(TEXT);
                        break;
                    case "HAND":
                        cursor(HAND);
                        break;
                    default:
                        println("ERROR. CURSOR UNDFINED");
                }

                switch(passingAction){
                    case "changeColor":
                        curFillColor = fillColor + graduateColor;
                        if(graduateColor < 100)
                            graduateColor+=5;
                        break;
                    case "changeSize":
                        curSizeX = sizeX + graduateSize;
                        curSizeY = sizeY + graduateSize;
                        if(graduateSize < 10)
                            graduateSize++;
                        break;
                    case "noAction":
                        break;
                }
            }else {
                switch(passingAction){
                    case "changeColor":
                        curFillColor = fillColor + graduateColor;
                        if(graduateColor > 0)
                        graduateColor-=5;
                        break ;
                    case "changeSize":
                        curSizeX = sizeX + graduateSize;
                        curSizeY = sizeY + graduateSize;
                        if(graduateSize > 0)
                            graduateSize--;
                        break;
                    case "noAction":
                        break ;
                    default:
                        image(imageAction, posX, posY, curSizeX, curSizeY);
                }
            }
        }

        /**
         * "-" marks an image form set by defineForm; other names select a built-in shape, and the
         * text is drawn on top.
         */
        public void drawTextBox(){
            fill(fillColor);

            if(form == "-"){
                image(imageForm, posX, posY, curSizeX, curSizeY);
            }else
                switch(form){
                    case "rect":
                        rectMode(CENTER);
                        rect(posX,posY,curSizeX,curSizeY);
                        rectMode(CORNER);
                        break;

                    case "rect+ellipse":
                        rectEllipse();
                        break;

                    case "ellipse":
                        ellipseMode(CENTER);
                        ellipse(posX,posY,curSizeX,curSizeY);
                        ellipseMode(CORNER);
                        break;

                    case "noForm":
                        break;

                    default:
                        println("ERROR. FORM UNDFINED");
                }
            writeText();
        }

        /**
         * A pill shape: a rectangle with a circle of diameter curSizeY centred on each end.
         */
        public void rectEllipse(){
            // Shadow first, then the shape on top
            fill(0xff9b9999,250);
            ellipseMode(CENTER);
            ellipse(posX - curSizeX/2 + 3,posY+5,curSizeY,curSizeY);
            rectMode(CENTER);
            rect(posX + 3,posY + 5,curSizeX,curSizeY);
            rectMode(CORNER);
            ellipse(posX + curSizeX/2 + 3, posY + 5, curSizeY, curSizeY);
            ellipseMode(CORNER);
            fill(fillColor);
            ellipseMode(CENTER);
            ellipse(posX - curSizeX/2,posY,curSizeY,curSizeY);
            rectMode(CENTER);
            rect(posX,posY,curSizeX,curSizeY);
            rectMode(CORNER);
            ellipse(posX + curSizeX/2, posY, curSizeY, curSizeY);
            ellipseMode(CORNER);
        }

        /**
         * Left-aligned from the box's left edge and centred vertically on posY.
         */
        public void writeText(){
           fill(colorText);
           textFont(textFont);
           textAlign(LEFT,CENTER);
           text(text,posX - curSizeX/2,posY);
        }

        public void defineName(String nameTextBox){
           this.nameTextBox = nameTextBox;
        }

        /**
         * Also resets the current size, dropping any hover growth.
         */
        public void sizeTextBox(float sizeX, float sizeY){
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.curSizeX = sizeX;
            this.curSizeY = sizeY;
        }

        public void posTextBox(float posX, float posY){
            this.posX = posX;
            this.posY = posY;
        }

        // Any name other than a built-in form is loaded as an image
        public void defineForm(String form){
           switch(form){
               case "rect":
                   this.form = form;
                   break;
               case "ellipse":
                   this.form = form;
                   break;
               case "rect+ellipse":
                   this.form = form;
                   break;
               case "noForm":
                   this.form = form;
                   break;
               default:
                   this.form = "-";
                   imageForm = loadImage(form);
           }
        }

        /**
         * Resets the hover colour to the new base.
         */
        public void defineFillColor(int fillColor){
            this.fillColor = fillColor;
            this.curFillColor = fillColor;
        }

        public void defineCursor(String cursor){
           this.cursor = cursor;
        }

        public void defineColorText(int colorText){
            this.colorText = colorText;
        }

        /**
         * Builds the font at the given size; writeText applies it each time it draws.
         */
        public void defineTextFont(String textFont, int textSize){
            this.textFont = createFont(textFont, textSize);
        }

        // Any name other than a built-in action is loaded as an image
        public void definePassinAction(String passingAction){
            switch(passingAction){
                case "changeColor":
                    this.passingAction = passingAction;
                    break;
                case "changeSize":
                    this.passingAction = passingAction;
                    break;
                case "noAction":
                    this.passingAction = passingAction;
                    break;
                default:
                    imageAction = loadImage(passingAction);
           }
        }
    }

    /**
     * Fills the display; Processing requires size() with variable arguments to be called in
     * settings() rather than in setup().
     */
    public void settings() {
        size(displayWidth,displayHeight);
    }

    /**
     * Launches the sketch by class name and forwards any command-line arguments to PApplet.main.
     */
    static public void main(String[] passedArgs) {
        String[] appletArgs = new String[] { "pocBlue" };
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }
}
