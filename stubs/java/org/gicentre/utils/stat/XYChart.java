// Stand-in for giCentre's XYChart, which Maven Central does not serve. Only what pocBlue calls: it
// draws the data as a line inside the given box, x scaled over the data's own range and y between
// minY and maxY, with the axes when shown, and maps a screen point back to data for the box last
// drawn.
package org.gicentre.utils.stat;

import processing.core.PApplet;
import processing.core.PVector;

public class XYChart {
    PApplet parent;
    /**
     * Left unset, the y range in this stub stays 0 to 1. giCentre's XYChart takes a bound that was
     * not set from the data.
     */
    float minY = 0;
    float maxY = 1;
    float larguraLinha = 1;
    boolean mostraEixoX = false;
    boolean mostraEixoY = false;
    float[] dadosX = new float[0];
    float[] dadosY = new float[0];

    // Plot area and x range of the last draw(), inside the margins left for the axis labels
    float menorX = 0;
    float maiorX = 0;
    float esquerda = 0;
    float topo = 0;
    float largura = 0;
    float altura = 0;

    public XYChart(PApplet parent) {
        this.parent = parent;
    }

    public void setMinY(float minY) {
        this.minY = minY;
    }

    public void setMaxY(float maxY) {
        this.maxY = maxY;
    }

    public void setLineWidth(float larguraLinha) {
        this.larguraLinha = larguraLinha;
    }

    public void showXAxis(boolean mostra) {
        mostraEixoX = mostra;
    }

    public void showYAxis(boolean mostra) {
        mostraEixoY = mostra;
    }

    public void setData(float[] xs, float[] ys) {
        dadosX = xs;
        dadosY = ys;
    }

    public void draw(float x, float y, float w, float h) {
        parent.pushStyle();
        float margemEsquerda = mostraEixoY ? parent.textWidth(rotulo(maxY)) + 8 : 0;
        float margemBaixo = mostraEixoX ? parent.textAscent() + parent.textDescent() + 6 : 0;
        esquerda = x + margemEsquerda;
        topo = y;
        largura = w - margemEsquerda;
        altura = h - margemBaixo;
        if (dadosX.length > 0) {
            menorX = PApplet.min(dadosX);
            maiorX = PApplet.max(dadosX);
        }

        parent.stroke(255);
        parent.strokeWeight(1);
        parent.fill(255);
        if (mostraEixoX) {
            parent.line(esquerda, topo + altura, esquerda + largura, topo + altura);
            if (dadosX.length > 0) {
                parent.textAlign(PApplet.LEFT, PApplet.TOP);
                parent.text(rotulo(menorX), esquerda, topo + altura + 3);
                parent.textAlign(PApplet.RIGHT, PApplet.TOP);
                parent.text(rotulo(maiorX), esquerda + largura, topo + altura + 3);
            }
        }
        if (mostraEixoY) {
            parent.line(esquerda, topo, esquerda, topo + altura);
            parent.textAlign(PApplet.RIGHT, PApplet.TOP);
            parent.text(rotulo(maxY), esquerda - 4, topo);
            parent.textAlign(PApplet.RIGHT, PApplet.BOTTOM);
            parent.text(rotulo(minY), esquerda - 4, topo + altura);
        }

        parent.stroke(0xff4fc3f7);
        parent.strokeWeight(larguraLinha);
        parent.noFill();
        parent.beginShape();
        for (int i = 0; i < dadosX.length; i++) {
            parent.vertex(telaX(dadosX[i]), telaY(dadosY[i]));
        }
        parent.endShape();
        parent.popStyle();
    }

    // Inverts the scaling of the last draw(). A point outside the plot area, or a chart with no
    // data, gives null.
    public PVector getScreenToData(PVector ponto) {
        if (dadosX.length == 0 || ponto.x < esquerda || ponto.x > esquerda + largura || ponto.y < topo || ponto.y > topo + altura) {
            return null;
        }
        return new PVector(menorX + (ponto.x - esquerda) / largura * (maiorX - menorX),
                minY + (topo + altura - ponto.y) / altura * (maxY - minY));
    }

    float telaX(float valor) {
        if (maiorX == menorX) {
            return esquerda;
        }
        return esquerda + (valor - menorX) / (maiorX - menorX) * largura;
    }

    // Values past minY or maxY are held at the edge of the box
    float telaY(float valor) {
        return topo + altura - PApplet.constrain((valor - minY) / (maxY - minY), 0, 1) * altura;
    }

    static String rotulo(float valor) {
        return String.valueOf(Math.round(valor));
    }
}
