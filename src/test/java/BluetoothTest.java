/*
 * Tests the serial link of the sketch. The port search must skip a port whose opening throws and
 * keep the next one. Frames of two 240 sync bytes followed by five 16-bit values must become
 * samples. A link that gets no complete frame for a while must stop the port and go back to the
 * connection screen. Bytes go into the queue read by the mocked port, and quadro() runs frames.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;

import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;

import processing.serial.Serial;

// Port search, frame decoding and disconnect
class BluetoothTest extends ComEsboco {
    /**
     * Counts the live threads whose stack has a method named recebimento. The search test uses it
     * to check that three frames still leave exactly one receiving loop.
     */
    long threadsRecebendo() {
        return Thread.getAllStackTraces().values().stream()
                .filter(pilha -> java.util.Arrays.stream(pilha).anyMatch(q -> q.getMethodName().equals("recebimento")))
                .count();
    }

    @Test
    void procuraPulaAPortaQueNaoAbreEUsaAProxima() {
        // Serial.list() and every new Serial are mocked here. The constructor's second argument is
        // the port name, and throwing for rfcomm0 makes that port fail to open.
        try (MockedStatic<Serial> lista = mockStatic(Serial.class);
             MockedConstruction<Serial> portas = mockConstruction(Serial.class, (porta, contexto) -> {
                 if (contexto.arguments().get(1).equals("/dev/rfcomm0")) {
                     throw new RuntimeException("Error opening serial port /dev/rfcomm0: Port busy");
                 }
             })) {
            // With rfcomm0 failing, only the rfcomm1 construction succeeds. So constructed() must
            // hold one mock, and that mock must be the port kept in btserial.
            lista.when(Serial::list).thenReturn(new String[] {"/dev/rfcomm0", "/dev/rfcomm1"});
            p.tryBluetooth();
            assertTrue(p.tryBluetooth);
            assertEquals(1, portas.constructed().size());
            assertSame(portas.constructed().get(0), p.btserial);
        }
        // Several frames after the search must not start a second receiving thread.
        p.quadro();
        p.quadro();
        p.quadro();
        assertTrue(p.createdThreadRecebimento);
        assertEquals(1, threadsRecebendo());
    }

    /**
     * Reads the five raw channels of sample i in the order they arrive in a frame.
     */
    int[] amostra(int i) {
        return new int[] {p.campo(i, "x"), p.campo(i, "y"), p.campo(i, "z"), p.campo(i, "emg1"), p.campo(i, "emg2")};
    }

    void bytes(int... b) {
        for (int v : b) {
            p.bytes.add(v);
        }
    }

    @Test
    void quadrosViramAmostras() {
        p.conecta();
        // After the sync pair, each value is a high byte then a low byte. So 0x12,0x34 gives 4660,
        // 0x00,0x01 gives 1, 0xff,0xff gives 65535, 0x80,0x00 gives 32768 and 0x01,0x00 gives 256.
        bytes(240, 240, 0x12, 0x34, 0x00, 0x01, 0xff, 0xff, 0x80, 0x00, 0x01, 0x00);
        Esboco.espera(() -> p.dados.size() == 1);
        assertEquals(4660, p.campo(0, "x"));
        assertEquals(1, p.campo(0, "y"));
        assertEquals(65535, p.campo(0, "z"));
        assertEquals(32768, p.campo(0, "emg1"));
        assertEquals(256, p.campo(0, "emg2"));

        // The 20 ms pause makes the gap ms between the two samples at least about 20. Each
        // derivative is expected as 45 times the absolute change over ms, in integer division.
        // With ms = 22, a change of 1000 in x gives 45000 / 22 = 2045. The fall of 300 in z gives
        // a positive 613, and an unchanged y gives 0.
        p.delay(20);
        p.envia(new int[] {4660 + 1000, 1, 65535 - 300, 32768, 256 + 7});
        int ms = p.campo(1, "tempo") - p.campo(0, "tempo");
        assertEquals(45 * 1000 / ms, p.campo(1, "derX"));
        assertEquals(0, p.campo(1, "derY"));
        assertEquals(45 * 300 / ms, p.campo(1, "derZ"));
        assertEquals(45 * 7 / ms, p.campo(1, "derEMG2"));

        // A 240 inside the payload aborts the frame, and one more 240 starts the next
        p.delay(2);
        // Only one sample is added (size 2 to 3). The aborted frame with payload 0x01,0x02 leaves
        // nothing, and the following pairs 0,1 to 0,5 give 1 to 5.
        bytes(240, 240, 0x01, 0x02, 240, 240, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5);
        Esboco.espera(() -> p.dados.size() == 3);
        assertEquals(java.util.List.of(1, 2, 3, 4, 5), java.util.Arrays.stream(amostra(2)).boxed().toList());

        // A stray byte before the sync pair does not shift the frame
        p.delay(2);
        bytes(0x55, 240, 240, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10);
        Esboco.espera(() -> p.dados.size() == 4);
        assertEquals(java.util.List.of(6, 7, 8, 9, 10), java.util.Arrays.stream(amostra(3)).boxed().toList());
    }

    @Test
    void cincoSegundosSemQuadroDesconecta() {
        Serial porta = p.conecta();
        p.envia(new int[] {1, 2, 3, 4, 5});
        p.quadro();
        assertEquals(p.COMUNICACAO, p.estado);
        // Bytes that never form a frame don't keep the link up
        bytes(240, 240, 1, 2, 3);
        // Checking that the link is still up after 3000 ms rules out an early timeout. espera then
        // waits up to its 10 second limit for the disconnect.
        p.delay(3000);
        assertTrue(p.blueConectado);
        Esboco.espera(() -> !p.blueConectado);
        assertTrue(p.saida.toString().contains("Bluetooth Desconectado"));
        verify(porta).stop();
        // Both flags must be cleared so that a later frame searches for a port again instead of
        // reusing the stopped one.
        assertFalse(p.tryBluetooth);
        assertFalse(p.createdThreadRecebimento);
        // The stopped port is dropped, so the next search really opens one
        assertNull(p.btserial);
        p.quadro();
        assertEquals(p.CONEXAO, p.estado);
    }
}
