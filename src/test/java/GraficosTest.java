/*
 * Checks what the sketch hands to its five charts and how its controls respond. The charts are
 * swapped for Mockito spies after samples arrive, and the arrays passed to setData are captured
 * and compared with the samples read back by campo(). The tests cover the startup resources and
 * connection screen, the plotted window of 30 samples from inicioPlot with smoothing on y and z,
 * and the switch to derivative values. They also cover wheel zoom limits, the space-bar pause and
 * the hover coordinate given to detalhamento.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import org.gicentre.utils.stat.XYChart;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import processing.core.PVector;
import processing.event.MouseEvent;

// Start, charts screen, Val/|Der|, zoom and pause
class GraficosTest extends ComEsboco {
    /**
     * Returns the x and y arrays from the last setData call on a spied chart. It fails if setData
     * was never called after the spy was put in place.
     */
    float[][] dadosDo(XYChart grafico) {
        ArgumentCaptor<float[]> xs = ArgumentCaptor.forClass(float[].class);
        ArgumentCaptor<float[]> ys = ArgumentCaptor.forClass(float[].class);
        verify(grafico, atLeastOnce()).setData(xs.capture(), ys.capture());
        return new float[][] {xs.getValue(), ys.getValue()};
    }

    /**
     * spy() wraps each chart in a copy that still runs the real methods, so drawing goes on and
     * later calls are recorded. It is called after recebe, so only later frames' data is captured.
     */
    void espiaGraficos() {
        p.x = spy(p.x);
        p.y = spy(p.y);
        p.z = spy(p.z);
        p.emg1 = spy(p.emg1);
        p.emg2 = spy(p.emg2);
    }

    @Test
    void inicioMostraATelaDeConexao() {
        assertEquals(p.CONEXAO, p.estado);
        // Startup must have loaded both images and a font that holds accented glyphs.
        assertTrue(p.blueLoading.width > 0);
        assertTrue(p.erro.width > 0);
        assertNotNull(p.fonte.getGlyph('á'));
        p.quadro();
        p.loadPixels();
        assertNotEquals(0xff021B35, p.get(p.displayWidth / 2, p.displayHeight / 2));
    }

    @Test
    void graficosRecebemAJanelaDeAmostras() {
        p.recebe(35);
        espiaGraficos();
        int inicio = p.inicioPlot;
        p.quadro();
        float[] yf = new float[30];
        float[] zf = new float[30];
        float suaveY = 0;
        float suaveZ = 0;
        // Expected smoothing starts at 0, and each value is 0.9 of the previous plus 0.1 of the
        // new sample. A steady y of 50000 would give 5000, 9500, 13550 and so on. The charts must
        // match within 0.5.
        for (int i = 0; i < 30; i++) {
            suaveY = 0.9f * suaveY + 0.1f * p.campo(inicio + i, "y");
            suaveZ = 0.9f * suaveZ + 0.1f * p.campo(inicio + i, "z");
            yf[i] = suaveY;
            zf[i] = suaveZ;
        }
        float[][] x = dadosDo(p.x);
        assertEquals(30, x[0].length);
        for (int i = 0; i < 30; i++) {
            // x values are times relative to initTimeGraph, while the raw x, emg1 and emg2
            // channels are plotted unsmoothed.
            assertEquals(p.campo(inicio + i, "tempo") - p.initTimeGraph, x[0][i]);
            assertEquals(p.campo(inicio + i, "x"), x[1][i]);
            assertEquals(p.campo(inicio + i, "emg1"), dadosDo(p.emg1)[1][i]);
            assertEquals(p.campo(inicio + i, "emg2"), dadosDo(p.emg2)[1][i]);
        }
        assertArrayEquals(yf, dadosDo(p.y)[1], 0.5f);
        assertArrayEquals(zf, dadosDo(p.z)[1], 0.5f);
        // Each frame plots the window starting at inicioPlot and then moves it on by one sample.
        assertEquals(inicio + 1, p.inicioPlot);
    }

    @Test
    void derMostraOsModulosDasDerivadas() {
        p.recebe(35);
        espiaGraficos();
        // The click and its two frames must leave val false.
        p.clique(65, 10);
        assertFalse(p.val);
        // The window last plotted starts one sample back, because the last frame moved inicioPlot
        // on after drawing.
        int inicio = p.inicioPlot - 1;
        for (int i = 0; i < 30; i++) {
            assertEquals(p.campo(inicio + i, "derX"), dadosDo(p.x)[1][i]);
            assertEquals(p.campo(inicio + i, "derY"), dadosDo(p.y)[1][i]);
            assertEquals(p.campo(inicio + i, "derZ"), dadosDo(p.z)[1][i]);
            assertEquals(p.campo(inicio + i, "derEMG2"), dadosDo(p.emg2)[1][i]);
        }
        // y changes by -97 every sample in amostra, so only an absolute value gives a positive
        // derivative here.
        assertTrue(dadosDo(p.y)[1][5] > 0);
    }

    /**
     * Posts a wheel event with the given count. The test reads tempoDiv right after posting,
     * without running a frame.
     */
    void roda(int conta) {
        p.postEvent(new MouseEvent(null, p.millis(), MouseEvent.WHEEL, 0, 500, 500, 0, conta));
    }

    @Test
    void rodaDoMouseMudaOZoomEntre5e50() {
        // With no link, the wheel leaves tempoDiv at 30. Once connected, a count of 3 gives 33, so
        // one step per count. Counts of 100 and -100 stop at 50 and 5, and while paused the wheel
        // is ignored.
        roda(3);
        assertEquals(30, p.tempoDiv);
        p.blueConectado = true;
        roda(3);
        assertEquals(33, p.tempoDiv);
        roda(100);
        assertEquals(50, p.tempoDiv);
        roda(-100);
        assertEquals(5, p.tempoDiv);
        p.pausa = true;
        roda(10);
        assertEquals(5, p.tempoDiv);
    }

    @Test
    void espacoPausaEADicaMostraAsCoordenadas() {
        p.recebe(35);
        p.quadro();
        p.tecla(' ', 32);
        assertTrue(p.pausa);
        // Pausing must freeze the window at the end of the received data.
        assertEquals(p.dados.size(), p.inicioPlot);
        // Held down over several frames, space toggles only once
        p.postEvent(new processing.event.KeyEvent(null, p.millis(), processing.event.KeyEvent.PRESS, 0, ' ', 32));
        p.quadro();
        p.quadro();
        p.quadro();
        assertFalse(p.pausa);
        p.postEvent(new processing.event.KeyEvent(null, p.millis(), processing.event.KeyEvent.RELEASE, 0, ' ', 32));
        p.quadro();
        // A full keystroke after the release pauses again, which is needed for the hover check
        // below.
        p.tecla(' ', 32);
        assertTrue(p.pausa);

        p.postEvent(new MouseEvent(null, p.millis(), MouseEvent.MOVE, 0, 300, 300, 0, 0));
        p.quadro();
        // The point (300, 300) must lie inside the x chart, and detalhamento must receive exactly
        // the chart's data coordinate for it. Its y must fall within the 16-bit sample range.
        PVector esperado = p.x.getScreenToData(new PVector(300, 300));
        assertNotNull(esperado);
        assertEquals(esperado, p.dica);
        assertTrue(p.dica.y > 0 && p.dica.y < 65535);

        p.dica = null;
        // x = 5 lies outside the plot area. dica must stay null, so no coordinate is passed there.
        p.postEvent(new MouseEvent(null, p.millis(), MouseEvent.MOVE, 0, 5, 300, 0, 0));
        p.quadro();
        assertNull(p.dica);
    }
}
