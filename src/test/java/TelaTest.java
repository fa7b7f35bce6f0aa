/*
 * Exercises the logic that runs on the decoded samples. Standing and sitting come from smoothed z,
 * and a step counts from a rise and fall of x. The two threshold text boxes are edited with keys
 * and clicks. Samples that have left the plotted window are saved to dados.csv, and the sketch
 * recovers when that file cannot be written. ESC must stop the port before exit. Samples are fed
 * through the mocked port with envia, and printed messages are counted in the captured output.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.verify;

import java.io.File;
import java.security.Permission;

import org.junit.jupiter.api.Test;

import processing.data.Table;
import processing.event.KeyEvent;
import processing.serial.Serial;

// Stand/sit, step counter, threshold boxes, CSV recording and exit
class TelaTest extends ComEsboco {
    /**
     * Counts occurrences of a pattern in the captured output. The limit -1 keeps a trailing empty
     * piece, so the count is pieces minus one even when the text ends with the match.
     */
    int vezes(String texto) {
        return p.saida.toString().split(texto, -1).length - 1;
    }

    @Test
    void zSuavizadoAcimaDoParametroLevantaESenta() {
        p.conecta();
        // 31 samples with z at 60000 are followed by 60 with z at 1000. The smoothed z rises past
        // the threshold and later decays below it.
        p.envia(Esboco.repete(31, 30000, 20000, 60000, 4096, 8192));
        p.envia(Esboco.repete(60, 30000, 20000, 1000, 4096, 8192));
        p.quadro();
        p.quadro();
        assertTrue(p.levantado);
        p.quadro();
        // Extra frames on the standing state must not print "Levantou" again.
        assertEquals(1, vezes("Levantou"));
        // The smoothed z falls slowly, so up to 55 more frames are allowed before sitting down is
        // required.
        for (int i = 0; i < 55 && p.levantado; i++) {
            p.quadro();
        }
        assertFalse(p.levantado);
        p.quadro();
        assertEquals(1, vezes("Sentou"));
    }

    @Test
    void picoEQuedaDeXContamUmPasso() {
        p.conecta();
        // 30 samples of x at 40000 are followed by 5 at 20000. This peak and drop must count
        // exactly one step and print one message.
        p.envia(Esboco.repete(30, 40000, 20000, 20000, 4096, 8192));
        p.envia(Esboco.repete(5, 20000, 20000, 20000, 4096, 8192));
        p.quadro();
        p.quadro();
        p.quadro();
        assertEquals(1, p.contPassos);
        assertEquals(1, vezes("Deu um passo"));
    }

    @Test
    void passoNaoContaPertoDeUmaMudancaNemDepoisDe500ms() {
        // All three levels keep z high so the sketch stands up, and only x changes.
        int[] alto = {40000, 20000, 60000, 4096, 8192};
        int[] medio = {30000, 20000, 60000, 4096, 8192};
        int[] baixo = {20000, 20000, 60000, 4096, 8192};
        p.conecta();
        p.envia(Esboco.repete(30, alto));
        p.envia(baixo, alto, baixo, alto, medio, baixo);
        p.envia(Esboco.repete(3, medio));
        p.quadro();
        // Window ends on the last high sample: "Levantou" opens the 1000 ms window
        p.quadro();
        assertTrue(p.levantado);
        p.quadro();
        // No step may count within the window opened by standing up.
        assertEquals(0, p.contPassos);
        // After 1100 ms the window has passed, and the same data now counts one step.
        p.delay(1100);
        p.quadro();
        p.quadro();
        assertEquals(1, p.contPassos);
        p.quadro();
        p.quadro();
        // The drop comes more than 500 ms after the last high frame
        p.delay(600);
        p.quadro();
        assertEquals(1, p.contPassos);
    }

    /**
     * Sends the character as its own key code.
     */
    void tecla(char k) {
        p.tecla(k, k);
    }

    @Test
    void caixasDeTextoEditamOsParametros() {
        // The state is set directly with no port, so the charts screen and its boxes are drawn
        // without samples.
        p.blueConectado = true;
        p.estado = p.COMUNICACAO;
        p.quadro();
        // A click past the text puts the cursor at its end
        p.clique(974, 5);
        // Five backspaces must empty the box, and an empty box must read as 0.
        for (int i = 0; i < 5; i++) {
            tecla((char) p.BACKSPACE);
        }
        assertEquals("", p.parametroLevanta.text);
        assertEquals(0, p.PARAMETROLEVANTA);
        tecla('1');
        tecla('2');
        tecla('3');
        assertEquals(123, p.PARAMETROLEVANTA);
        // "123" with the cursor at the end moves two left to sit after '1', and '9' makes "1923".
        // RIGHT moves past '2', so '0' makes "19203".
        p.tecla((char) p.CODED, p.LEFT);
        p.tecla((char) p.CODED, p.LEFT);
        tecla('9');
        p.tecla((char) p.CODED, p.RIGHT);
        tecla('0');
        assertEquals(19203, p.PARAMETROLEVANTA);
        // Text stops growing once it would not fit the box
        for (int i = 0; i < 20; i++) {
            tecla('8');
        }
        p.textFont(p.parametroLevanta.textFont);
        // The text may fill the box up to 100 pixels in the box's own font, but one more '8' must
        // not fit.
        assertTrue(p.textWidth(p.parametroLevanta.text) <= 100);
        assertTrue(p.textWidth(p.parametroLevanta.text + "8") > 100);
        String cheio = p.parametroLevanta.text;
        // Enter ends editing, so the following '7' is ignored.
        tecla('\n');
        tecla('7');
        assertEquals(cheio, p.parametroLevanta.text);

        // A click in the other box edits that one, with the cursor after the clicked character
        p.clique(1176, 5);
        // Clicking the other box must end editing of the first.
        assertEquals(0, p.parametroLevanta.writingText);
        tecla((char) p.BACKSPACE);
        // One backspace and a '1' must leave PARAMETROPASSO at 1000.
        tecla('1');
        assertEquals(1000, p.PARAMETROPASSO);
        // A click outside both boxes ends editing, so '2' changes nothing.
        p.clique(600, 600);
        tecla('2');
        assertEquals(1000, p.PARAMETROPASSO);
    }

    Table tabela() {
        return p.loadTable(p.tableName, "header");
    }

    @Test
    void amostrasAntesDaJanelaVaoParaODadosCsv() {
        p.recebe(40);
        for (int i = 0; i < 5; i++) {
            p.quadro();
        }
        // Moving intervalStore 5 seconds into the past makes the next frame save.
        p.intervalStore = p.millis() - 5000;
        p.quadro();
        Table t = tabela();
        assertEquals(11, t.getColumnCount());
        assertEquals("Modulo da derivada EMG2", t.getColumnTitle(10));
        // Of 40 samples, 6 rows are written and 34 remain in dados, with the window back at 0.
        assertEquals(6, t.getRowCount());
        assertEquals(34, p.dados.size());
        assertEquals(0, p.inicioPlot);
        p.quadro();
        p.quadro();
        p.intervalStore = p.millis() - 5000;
        p.quadro();
        t = tabela();
        // A second save appends 3 more rows. The file then holds samples 0 to 8 in arrival order
        // with none written twice.
        assertEquals(9, t.getRowCount());
        for (int i = 0; i < 9; i++) {
            assertEquals(Esboco.amostra(i)[0], t.getInt(i, "X"));
            assertEquals(Esboco.amostra(i)[4], t.getInt(i, "EMG2"));
        }
        // The first saved sample has nothing before it, so its derivative is 0.
        assertEquals(0, t.getInt(0, "Modulo da derivada X"));
        assertTrue(t.getInt(1, "Tempo") > 0);
    }

    @Test
    void arquivoBloqueadoMostraOErroENaoPerdeLinhas() {
        // A directory at the CSV path makes writing the table fail.
        File bloqueio = new File(p.tableName);
        assertTrue(bloqueio.mkdir());
        p.recebe(40);
        p.intervalStore = p.millis() - 5000;
        p.quadro();
        // The failed save must set arquivoAberto and keep it through further frames while the path
        // stays blocked.
        assertTrue(p.arquivoAberto);
        p.loadPixels();
        assertEquals(0xffc0c0c0, p.get(p.width / 2, p.height / 2));
        p.quadro();
        p.quadro();
        assertTrue(p.arquivoAberto);
        // Once the directory is removed, the next frame saves. Every sample no longer in dados
        // must be in the file in order, so nothing was dropped while blocked.
        assertTrue(bloqueio.delete());
        p.quadro();
        assertFalse(p.arquivoAberto);
        Table t = tabela();
        assertEquals(40 - p.dados.size(), t.getRowCount());
        for (int i = 0; i < t.getRowCount(); i++) {
            assertEquals(Esboco.amostra(i)[0], t.getInt(i, "X"));
        }
    }

    @Test
    void escFechaAPortaAntesDeSair() {
        Serial porta = p.conecta();
        SecurityManager anterior = System.getSecurityManager();
        // PApplet.exit() ends in System.exit(), which would end the test run
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permissao) {
            }

            public void checkExit(int status) {
                throw new SecurityException();
            }
        });
        try {
            p.postEvent(new KeyEvent(null, p.millis(), KeyEvent.PRESS, 0, (char) p.ESC, p.ESC));
        } finally {
            System.setSecurityManager(anterior);
        }
        // ESC must set close, print "closing thread" once and stop the port.
        assertTrue(p.close);
        assertEquals(1, vezes("closing thread"));
        verify(porta).stop();
    }
}
