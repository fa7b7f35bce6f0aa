// Stand-in for the gifAnimation library's Gif, which Maven Central does not serve. Only what pocBlue
// calls: it decodes the GIF's frames with javax.imageio and, once playing, shows them in turn at
// their delays.
package gifAnimation;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import processing.core.PApplet;
import processing.core.PImage;

public class Gif extends PImage {
    PApplet parent;
    ArrayList<int[]> quadros = new ArrayList<int[]>();
    ArrayList<Integer> atrasos = new ArrayList<Integer>();
    int quadroAtual = 0;
    long inicioQuadro = 0;
    boolean tocando = false;

    public Gif(PApplet parent, String filename) {
        this.parent = parent;
        try {
            ImageInputStream entrada = ImageIO.createImageInputStream(parent.createInput(filename));
            ImageReader leitor = ImageIO.getImageReadersByFormatName("gif").next();
            leitor.setInput(entrada);
            // Frames are composed on the logical screen, each at its own offset
            IIOMetadataNode fluxo = (IIOMetadataNode) leitor.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0");
            IIOMetadataNode descritorTela = (IIOMetadataNode) fluxo.getElementsByTagName("LogicalScreenDescriptor").item(0);
            BufferedImage tela = new BufferedImage(Integer.parseInt(descritorTela.getAttribute("logicalScreenWidth")),
                    Integer.parseInt(descritorTela.getAttribute("logicalScreenHeight")), BufferedImage.TYPE_INT_ARGB);
            int total = leitor.getNumImages(true);
            for (int i = 0; i < total; i++) {
                BufferedImage quadro = leitor.read(i);
                IIOMetadataNode raiz = (IIOMetadataNode) leitor.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode descritor = (IIOMetadataNode) raiz.getElementsByTagName("ImageDescriptor").item(0);
                IIOMetadataNode controle = (IIOMetadataNode) raiz.getElementsByTagName("GraphicControlExtension").item(0);
                int esquerda = Integer.parseInt(descritor.getAttribute("imageLeftPosition"));
                int topo = Integer.parseInt(descritor.getAttribute("imageTopPosition"));
                tela.getGraphics().drawImage(quadro, esquerda, topo, null);
                quadros.add(tela.getRGB(0, 0, tela.getWidth(), tela.getHeight(), null, 0, tela.getWidth()));
                // The delay is given in hundredths of a second
                int atraso = controle == null ? 10 : Integer.parseInt(controle.getAttribute("delayTime"));
                atrasos.add(Math.max(atraso, 1) * 10);
            }
            init(tela.getWidth(), tela.getHeight(), ARGB);
            System.arraycopy(quadros.get(0), 0, pixels, 0, pixels.length);
        } catch (Exception e) {
            throw new RuntimeException("Could not read " + filename, e);
        }
    }

    public void play() {
        if (!tocando) {
            tocando = true;
            inicioQuadro = parent.millis();
            parent.registerMethod("pre", this);
        }
    }

    // Called by PApplet before each draw(). Moves to the next frame once the delay is over
    public void pre() {
        if (parent.millis() - inicioQuadro >= atrasos.get(quadroAtual)) {
            quadroAtual = (quadroAtual + 1) % quadros.size();
            inicioQuadro = parent.millis();
            System.arraycopy(quadros.get(quadroAtual), 0, pixels, 0, pixels.length);
            updatePixels();
        }
    }
}
