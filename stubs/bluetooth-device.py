#!/usr/bin/env python3
"""Stand-in for the sensor board's Bluetooth serial module (the board can't be had here).

python3 stubs/bluetooth-device.py SAMPLES [PORT]

Opens a raw pseudo-terminal and links it at PORT (by default /dev/rfcomm0, the Linux name of a
Bluetooth serial port; writing in /dev needs root). SAMPLES is a text file with one sample a line,
five integers "x y z emg1 emg2" (0..65535). Each line goes out as one frame, as pocBlue's
recebimento() reads it: two 240 bytes, then each value as two bytes, high byte first; one frame
every 20 ms. After the last line it stays open and silent until it is stopped (Ctrl-C or SIGTERM),
and then removes the link.
"""
import os
import pty
import signal
import sys
import time
import tty


def quadro(valores):
    return bytes([240, 240]) + b"".join(v.to_bytes(2, "big") for v in valores)


def main():
    if len(sys.argv) < 2:
        sys.exit(__doc__)
    amostras = sys.argv[1]
    porta = sys.argv[2] if len(sys.argv) > 2 else "/dev/rfcomm0"
    mestre, escravo = pty.openpty()
    tty.setraw(escravo)
    os.symlink(os.ttyname(escravo), porta)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        with open(amostras) as arquivo:
            for linha in arquivo:
                valores = [int(v) for v in linha.split()]
                if valores:
                    os.write(mestre, quadro(valores))
                    time.sleep(0.02)
        while True:
            time.sleep(1)
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(porta)


if __name__ == "__main__":
    main()
