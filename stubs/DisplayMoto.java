/*
 * Il display della moto finto, per le prove in locale: un server TCP su 127.0.0.1, porta 8200
 * (Yunmo.PORTA), che parla il protocollo di Yunmo.kt come il display della Kove 625X, senza
 * dipendenze.
 *
 *   java stubs/DisplayMoto.java [LARGHEZZAxALTEZZA]      (di base 640x480)
 *
 * Risponde alla richiesta della misura con la sua misura, conferma la richiesta della mappa e ogni
 * immagine col suo numero, e scrive su stdout quello che riceve: le immagini (numero e misure) e la
 * sequenza di fine. L'app lo trova con l'indirizzo di prova 127.0.0.1.
 */

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DisplayMoto {

    static final int PORTA = 8200;
    static final int CMD_IMMAGINE = 0x1D, CMD_A0 = 0xA0, CMD_B0 = 0xB0;
    static int larghezza = 640, altezza = 480;

    public static void main(String[] argomenti) throws IOException {
        if (argomenti.length > 0) {
            String[] m = argomenti[0].toLowerCase().split("x");
            larghezza = Integer.parseInt(m[0]);
            altezza = Integer.parseInt(m[1]);
        }
        ServerSocket server = new ServerSocket(PORTA, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Display finto " + larghezza + "x" + altezza + " su 127.0.0.1:" + PORTA);
        // Un filo per collegamento: l'app apre anche una sonda a parte.
        while (true) {
            Socket s = server.accept();
            new Thread(() -> parla(s)).start();
        }
    }

    static void parla(Socket s) {
        String chi = s.getRemoteSocketAddress().toString();
        System.out.println(chi + ": collegato");
        long immagini = 0, byteJpeg = 0;
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                // Quattro FE aprono ogni busta.
                int fe = 0;
                while (fe < 4) fe = in.readUnsignedByte() == 0xFE ? fe + 1 : 0;
                int cmd = in.readUnsignedByte();
                int lunghezza = in.readUnsignedShort();
                in.readUnsignedByte(); // la somma delle due metà della lunghezza
                if (cmd == CMD_IMMAGINE) {
                    // La lunghezza conta i blocchi da 32 byte, intestazione compresa; niente somma in coda.
                    byte[] corpo = new byte[lunghezza * 32];
                    in.readFully(corpo);
                    int lungoJpeg = basso(corpo, 0, 4);
                    long numero = basso(corpo, 8, 4) & 0xFFFFFFFFL;
                    immagini++;
                    byteJpeg += lungoJpeg;
                    if (immagini <= 10 || immagini % 100 == 0) {
                        System.out.println(chi + ": immagine n. " + numero + " (" + immagini + " in tutto), "
                                + lungoJpeg + " byte, " + misuraJpeg(corpo, 32, lungoJpeg));
                    }
                    busta(out, CMD_A0, new byte[]{0, (byte) numero, (byte) (numero >> 8),
                            (byte) (numero >> 16), (byte) (numero >> 24)});
                    continue;
                }
                byte[] contenuto = new byte[lunghezza];
                in.readFully(contenuto);
                in.readUnsignedByte(); // la somma in coda
                int sotto = lunghezza > 0 ? contenuto[0] & 0xFF : -1;
                if (cmd == CMD_B0) {
                    System.out.println(chi + ": chiesta la misura -> " + larghezza + "x" + altezza);
                    busta(out, 0x32, new byte[]{0, 0, 0, 0, (byte) (larghezza >> 8), (byte) larghezza,
                            (byte) (altezza >> 8), (byte) altezza});
                } else if (cmd == CMD_A0 && sotto == 6) {
                    System.out.println(chi + ": chiesta la mappa -> confermata");
                    busta(out, 0x33, new byte[]{6});
                } else if (cmd == CMD_A0 && (sotto == 2 || sotto == 5)) {
                    System.out.println(chi + ": fine (A0 " + sotto + ")");
                } else {
                    System.out.printf("%s: comando 0x%02X di %d byte%n", chi, cmd, lunghezza);
                }
            }
        } catch (EOFException e) {
            System.out.println(chi + ": chiuso, " + immagini + " immagini, " + byteJpeg + " byte di jpeg");
        } catch (IOException e) {
            System.out.println(chi + ": caduto (" + e + "), " + immagini + " immagini, " + byteJpeg + " byte di jpeg");
        }
    }

    /** Una busta: quattro FE, cmd, lunghezza alta e bassa, la loro somma, il contenuto e la somma da cmd in poi. */
    static void busta(OutputStream out, int cmd, byte[] contenuto) throws IOException {
        byte[] b = new byte[9 + contenuto.length];
        for (int i = 0; i < 4; i++) b[i] = (byte) 0xFE;
        b[4] = (byte) cmd;
        b[5] = (byte) (contenuto.length >> 8);
        b[6] = (byte) contenuto.length;
        b[7] = (byte) ((contenuto.length >> 8) + contenuto.length);
        System.arraycopy(contenuto, 0, b, 8, contenuto.length);
        int somma = 0;
        for (int i = 4; i < b.length - 1; i++) somma += b[i] & 0xFF;
        b[b.length - 1] = (byte) somma;
        out.write(b);
        out.flush();
    }

    /** Un numero scritto col byte basso per primo. */
    static int basso(byte[] b, int da, int quanti) {
        int v = 0;
        for (int i = 0; i < quanti; i++) v |= (b[da + i] & 0xFF) << (8 * i);
        return v;
    }

    /** Larghezza e altezza dal segmento SOF del jpeg, o "misure non lette". */
    static String misuraJpeg(byte[] b, int da, int lungo) {
        int fine = Math.min(b.length, da + lungo);
        for (int i = da + 2; i + 8 < fine; ) {
            if ((b[i] & 0xFF) != 0xFF) break;
            int marca = b[i + 1] & 0xFF;
            if (marca >= 0xC0 && marca <= 0xC3) {
                return (((b[i + 7] & 0xFF) << 8) | (b[i + 8] & 0xFF)) + "x" + (((b[i + 5] & 0xFF) << 8) | (b[i + 6] & 0xFF));
            }
            i += 2 + (((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF));
        }
        return "misure non lette";
    }
}
