package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Procedural shape and effect drawing helpers: triangles, sparks, flames,
 * strands, orbits, wedges and branching rays, animated by the shared
 * time and seed counters.
 */
public class ShapeEffects extends ImageCache {

    // ------------------------------------------------------------------
    // colour helpers
    // ------------------------------------------------------------------
    public static final int[] GRADBUF = new int[8];

    public static int time = 0;
    public static int seed = 0;

    /** Linear interpolation between two RGB colours. */
    public static final int lerpColor(int a, int b, int t, int tMax) {
        // Returns a unchanged when tMax is 0 or 1, which also keeps the division below from seeing
        // zero.
        if (a == b || tMax <= 1) return a;
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        // Each channel steps by (b-a)/tMax, truncated toward zero before multiplying by t, so
        // t=tMax can stop short of b: red 0 to 255 over tMax=2 gives 127 per step and ends at 254.
        // Channels are added, not masked, after the shift.
        return ((ar + (br - ar) / tMax * t) << 16)
             + ((ag + (bg - ag) / tMax * t) << 8)
             + (ab + (bb - ab) / tMax * t);
    }

    // ------------------------------------------------------------------
    // triangle fill (scanline, 8.8 fixed point)
    // ------------------------------------------------------------------
    public static final int[][] TVERTS = new int[3][2];

    public static void fillTriangle(Graphics g,
                             int x0,int y0, int x1,int y1, int x2,int y2) {
        TVERTS[0][0]=x0; TVERTS[0][1]=y0;
        TVERTS[1][0]=x1; TVERTS[1][1]=y1;
        TVERTS[2][0]=x2; TVERTS[2][1]=y2;
        int top=-1, mid=-1, bot=-1;
        for (int i=0; i<3; i++) {
            // The top==-1 and bot==-1 checks give each slot to one vertex only when y values tie;
            // with all three equal, vertex 0 is top, 1 is bottom and 2 is mid.
            if (TVERTS[i][1]<=TVERTS[(i+1)%3][1] && TVERTS[i][1]<=TVERTS[(i+2)%3][1] && top==-1) top=i;
            else if (TVERTS[i][1]>=TVERTS[(i+1)%3][1] && TVERTS[i][1]>=TVERTS[(i+2)%3][1] && bot==-1) bot=i;
            else mid=i;
        }
        int slope1=0, slope2=0, slope3=0;
        int d = TVERTS[top][1]-TVERTS[mid][1];
        // Slopes are x change per scanline in 8.8 fixed point; a horizontal edge gets slope 0 so
        // there is no division by zero.
        slope1 = (d!=0) ? (((TVERTS[top][0]-TVERTS[mid][0])<<8)/d) : 0;
        d = TVERTS[top][1]-TVERTS[bot][1];
        slope2 = (d!=0) ? (((TVERTS[top][0]-TVERTS[bot][0])<<8)/d) : 0;
        d = TVERTS[mid][1]-TVERTS[bot][1];
        slope3 = (d!=0) ? (((TVERTS[mid][0]-TVERTS[bot][0])<<8)/d) : 0;
        // Adding 128 (half a pixel in 8.8) makes the later >>8 round to the nearest pixel instead
        // of truncating.
        int edgeX1 = (TVERTS[top][0]<<8)+128;
        // A zero slope1 means a flat top, so the second edge starts at the mid vertex's x instead
        // of the apex.
        int edgeX2 = slope1==0 ? ((TVERTS[mid][0]<<8)+128) : edgeX1;
        for (int y=TVERTS[top][1]; y<=TVERTS[bot][1]; y++) {
            g.drawLine(edgeX1>>8, y, edgeX2>>8, y);
            edgeX1 += slope2;
            // The second edge switches from top-mid to mid-bottom once the scanline reaches the
            // mid vertex.
            edgeX2 += (y>=TVERTS[mid][1] ? slope3 : slope1);
        }
    }

    // ------------------------------------------------------------------
    // other shared renderers
    // ------------------------------------------------------------------

    /** Three shrinking discs stepping to the left, each in its own colour. */
    public static void drawTreeSway(Graphics g, int ox,int oy, int dx, int p,int c1,int c2,int c3) {
        g.setColor(c1);
        // Each later disc is one pixel smaller in radius: p, p-2, then p-3.
        int r = p-2;
        g.fillArc(ox-p, oy-p, p*2, p*2, 0, 360);
        g.setColor(c2);
        g.fillArc(ox-dx*2-r, oy+2-r, r*2, r*2, 0, 360);
        g.setColor(c3);
        r--;
        g.fillArc(ox-dx*2-dx*2-r, oy+3-r, r*2, r*2, 0, 360);
    }

    /** Line that is drawn thicker with a highlight and a bent tip segment
        when the thickness is above 1. */
    public static void drawFlare(Graphics g, int ox,int oy, int dx,int dy, int tipDx,int tipDy, int len, int col1,int col2) {
        g.setColor(col1);
        g.drawLine(ox, oy, ox-dx, oy-dy);
        if (len > 1) {
            g.setColor(col2);
            // The extra lines one pixel off the origin all meet at the same end point, giving a
            // thick tapered stroke.
            g.drawLine(ox, oy-1, ox-dx, oy-dy);
            g.setColor(col1);
            g.drawLine(ox+1, oy, ox-dx, oy-dy);
            g.drawLine(ox-1, oy, ox-dx, oy-dy);
            g.drawLine(ox, oy+1, ox-dx, oy-dy);
            int mx = ox-dx, my = oy-dy;
            g.drawLine(mx, my, mx-(dx-tipDx), my-(dy-tipDy));
        }
    }

    /** Three equal discs stepping to the left, each in its own colour. */
    public static void drawStarBurst(Graphics g, int x,int y,int dx,int r,int c1,int c2,int c3) {
        int y1 = y+1;
        g.setColor(c1);
        int size = r*2;
        g.fillArc(x-r, y-r, size, size, 0, 360);
        g.setColor(c2);
        int x1 = x-dx;
        g.fillArc(x1-r, y1-r, size, size, 0, 360);
        int x2 = x1-dx-r;
        g.setColor(c3);
        g.fillArc(x2, y1+1-r, size, size, 0, 360);
    }

    /** Short rotating spark; flashes white on some frames. */
    public static void drawSpark(Graphics g, int cx, int cy, int spin, int col1, int col2) {
        // The angle advances by spin degrees per tick.
        int t = (time * spin + seed * spin);
        // sin and cos appear to be scaled by 256; times 2 then >>8 gives a half length of at most
        // about 2 pixels.
        int dx = ImageCache.sin(t) * 2 >> 8;
        int dy = ImageCache.cos(t) * 2 >> 8;
        g.setColor(col1);
        if (time * seed % 12 == 1) g.setColor(0xffffff);
        g.drawLine(cx-dx, cy-dy, cx+dx, cy+dy);
        g.setColor(col2);
        // A single-point line marks one end of the spark in col2.
        g.drawLine(cx-dx, cy-dy, cx-dx, cy-dy);
    }

    /** Flickering flame made of vertical strokes in three gradient colours. */
    public static void drawFern(Graphics g, int ox,int oy, int width,int height,int c1,int c2) {
        int dir = height >= 0 ? 1 : -1;
        // With n=2 GRADBUF gets three entries, one for each stroke layer.
        buildGradient(c2, c1, 2);
        int halfO = oy + width/2;
        int rightDist = 1;
        for (int i=0; i < width/2; i++) {
            int newLen = dir*height;
            int xTop = i*i*3/width;
            for (int layer=0; layer<3; layer++) {
                if (i == width/2-1) xTop++;
                g.setColor(GRADBUF[layer]);
                // Stroke height jitters by (time+seed+...) modulo (1+newLen/4); the 1+ keeps the
                // divisor non-zero when newLen is small.
                int rX = newLen + (time+seed+rightDist)%(1+newLen/4) - newLen/8;
                if (rX > xTop) g.drawLine(ox-i, halfO-rX*dir, ox-i, halfO-xTop*dir-layer*dir);
                rightDist = newLen + (time+seed+rX)%(1+newLen/4) - newLen/8;
                if (rightDist > xTop) g.drawLine(ox+i, halfO-rightDist*dir, ox+i, halfO-xTop*dir-layer*dir);
                if (i == width/2-1) break;
                newLen -= height/5*dir + 1;
            }
            // Height shrinks towards the edges, by a larger fraction on each column.
            height -= height*(i+1)/width;
        }
    }

    /** Wavy column that narrows as it rises, with a rounded base. */
    public static void drawWaveLine(Graphics g, int ox,int oy,int len,int c1) {
        int i=0, lenR=len, l=oy;
        // The time*time term makes the wave phase accelerate over time.
        int ang = 10*seed + 10*time*time;
        g.setColor(c1);
        while (i < len) {
            int h = ox + (4 * ImageCache.sin(ang + i*20) >> 8);
            if (i != 0) {
                if (lenR > 0) g.drawLine(h-lenR/2, l, h+lenR/2, l);
            } else {
                // The first step draws the rounded base as a disc of diameter len, and the next
                // row then jumps up by a quarter of the width.
                g.fillArc(h-lenR/2, l-lenR/2, lenR, lenR, 180, 360);
            }
            lenR--;
            l -= (i == 0) ? lenR/4 : 1;
            i++;
        }
    }

    /** Closed zigzag of three segments around a point; a single dot when len is below 1. */
    public static void drawZigzag(Graphics g, int ox,int oy, int len,int c1) {
        g.setColor(c1);
        if (len < 1) g.drawLine(ox, oy, ox, oy);
        else {
            // Offsets stay within -len..len-1 for non-negative inputs; Java's % keeps the sign of
            // the dividend, so negative coordinates can give offsets below -len.
            int firstX = (oy + ox*time + seed) % (len*2) - len;
            int firstY = (ox + oy*time + seed) % (len*2) - len;
            int nextX = seed + 1, nextY = seed + 2;
            int prevX = firstX, prevY = firstY;
            for (int seg=0; seg<3; seg++) {
                // The last segment returns to the first point, closing the shape.
                if (seg == 2) {
                    nextX = firstX;
                    nextY = firstY;
                } else {
                    nextX = (nextY + nextX*time + seed) % (len*2) - len;
                    nextY = (nextX + nextY*time + seed) % (len*2) - len;
                }
                g.drawLine(prevX + ox, prevY + oy, nextX + ox, nextY + oy);
                prevY = nextY;
                prevX = nextX;
            }
        }
    }

    /** Explosion ray. */
    public static void drawRay(Graphics g, int x,int y,int lenX,int lenY,int shrink,int color) {
        g.setColor(color);
        // The +1 keeps the divisor non-zero when shrink is 0.
        g.drawLine(x, y, x-lenX/(shrink+1), y-lenY/(shrink+1));
    }

    /** Row of hanging strands that sway with time. */
    public static void drawHangingStrands(Graphics g, int ox,int oy,int mult,int len,int c,int cp) {
        int rightSway = 1;
        int topY = oy-c;
        g.setColor(cp);
        int swayAmp = c*mult/len;
        for (int i=0;i<c;i++) {
            int yOff = i*i/c;
            int leftSway = swayAmp * ImageCache.sin(rightSway * time + i*20+time*30) >> 8;
            int h = 2 * (c-yOff) * (len-mult)/len;
            if (i%3 == 1) leftSway /= 4;
            g.drawLine(ox-i, topY+yOff-leftSway, ox-i, topY+yOff-leftSway+h);
            rightSway = -swayAmp * ImageCache.cos(leftSway*time + i*30+time*20) >> 8;
            if (i%3 == 2) rightSway /= 4;
            g.drawLine(ox+i, topY+yOff-rightSway, ox+i, topY+yOff-rightSway + h);
        }
    }

    /** Ten rotating arc segments on an ellipse that grows with progress s0 of s1. */
    public static void drawOrbit(Graphics g, int cx,int cy,int s0,int s1,int rx,int ry,int ac,int cp) {
        g.setColor(cp);
        // The radius follows an ease-out curve, rx*(1-(1-s0/s1)^2): with rx=40, s0=5, s1=10 it is
        // 30. s1 must not be 0.
        int radiusX = (rx * s1*s1 - rx*(s1-s0)*(s1-s0))/(s1*s1);
        int radiusY = (ry * s1*s1 - ry*(s1-s0)*(s1-s0))/(s1*s1);
        int angle = (time*(cx+cy)) % 360;
        // Each arc spans up to 36 degrees and shrinks to nothing as s0 reaches s1.
        int step = 36*(s1-s0)/s1;
        int cosA = ImageCache.cos(ac), sinA = ImageCache.sin(ac);
        for (int i=0; i < 10; i++) {
            int dx0 = radiusX * ImageCache.sin(angle - step/2), dy0 = radiusY * ImageCache.cos(angle - step/2);
            int dx1 = radiusX * ImageCache.sin(angle + step/2), dy1 = radiusY * ImageCache.cos(angle + step/2);
            // Two >>8 shifts remove the sin/cos scale of the ellipse point and then of the
            // rotation.
            int x0 = dx0 * cosA - dy0 * sinA >> 8 >> 8, y0 = dx0 * sinA + dy0 * cosA >> 8 >> 8;
            int x1 = dx1 * cosA - dy1 * sinA >> 8 >> 8, y1 = dx1 * sinA + dy1 * cosA >> 8 >> 8;
            g.drawLine(cx + x0, cy + y0, cx + x1, cy + y1);
            // Segments are about 72 degrees apart with a jitter of 0..15 degrees.
            angle+=72+(time + angle + seed)%16;
        }
    }

    /**
     * Filled triangular wedge pointing outwards from the edge of a body.
     * @param g graphics
     * @param ox,oy centre of the body
     * @param rxFar,ryFar width and height of the body; the wedge base sits at half of them
     * @param baseW width of the wedge base
     * @param s length of the wedge
     * @param ac  rotation in degrees
     * @param cp  fill colour
     */
    public static void fillWedge(Graphics g, int ox,int oy,int rxFar,int ryFar,int baseW,int s,int ac,int cp) {
        // sideA and -sideB lie at right angles to the wedge axis, on either side of it, giving the two
        // base corners.
        int sideA = 90 + ac + 180, axis = ac + 180, sideB = 90 - ac + 180;
        int baseX = ox + (rxFar/2 * ImageCache.cos(axis) >> 8), baseY = oy + (ryFar/2 * ImageCache.sin(axis) >> 8);
        int tipX = baseX + (s * ImageCache.cos(axis) >> 8), tipY = baseY + (s * ImageCache.sin(axis) >> 8);
        int corner0x = baseX + (baseW/2 * ImageCache.cos(-sideB) >> 8), corner0y = baseY + (baseW/2 * ImageCache.sin(-sideB) >> 8);
        int corner1x = baseX + (baseW/2 * ImageCache.cos(sideA) >> 8), corner1y = baseY + (baseW/2 * ImageCache.sin(sideA) >> 8);
        g.setColor(cp);
        fillTriangle(g, tipX, tipY, corner0x, corner0y, corner1x, corner1y);
    }

    /** Fills GRADBUF with n+1 colours from colour from to colour to (n is capped at 7). */
    public static final void buildGradient(int from, int to, int n) {
        // Capped so that n+1 entries fit in the 8-slot GRADBUF.
        if (n >= 8) n = 7;
        for(int i=0;i<=n;i++) GRADBUF[i] = lerpColor(from, to, i, n);
    }
 
    /**Tree branches*/
    public static void drawTree(Graphics g, int ox,int oy,int dx,int dy,int r,int c,int w) {
        if (r<=0) return;
        // Up to three colour layers; thin trees use fewer.
        int lColors = r>3?3:r;
        int x=ox<<8; // sub-pixels
        buildGradient(c,w, lColors-1);
        int max = ImageCache.distance(dx, dy)<<1;
        // The branch length drops by this amount for each branch pair; r/2+1 keeps the divisor at
        // least 1.
        int max2 = max/(r/2+1);
        // The +90 makes the branches grow at right angles to the (dx,dy) direction.
        int ac = ImageCache.angleOf(dy, dx)+90;
        int cosA = ImageCache.cos(ac), sinA = ImageCache.sin(ac);
        int y=oy<<8;
        if(r<=3)max/=2;
        for(int i=0;i < r/2;i++){
            int a0 = max, yy=i*sinA, xx = i*i*3/r, x2=i*cosA;
            for(int ce = 0; ce < lColors; ce++) {
                // Each layer trims about a quarter of the length plus a jitter; the +1 keeps the
                // modulus non-zero.
                max -= max/4+(max+i+ce+time+seed)%(max/8+1);
                // Stops once the branch start has caught up with its shrinking tip.
                if (++xx >= max) break;
                g.setColor(GRADBUF[ce]);
                // Mirrored pairs on either side of the origin; positions are in 8.8 sub-pixels and
                // are shifted back to pixels for drawing.
                g.drawLine(x+x2-max*sinA >> 8, y-yy-max*cosA >> 8,
                    x+x2-xx*sinA >> 8, y-yy-xx*cosA >> 8);
                g.drawLine(x-x2-max*sinA >> 8, y+yy-max*cosA >> 8,
                    x-x2-xx*sinA >> 8, y+yy-xx*cosA >> 8);
                x2 -= x2/8;
                yy -= yy/8;
            }
            // Restores the length from before the layer trims, then shortens it for the next
            // branch.
            max = a0;
            max-=max2;
        }
    }
 
    /** Tree branches with an explicit starting length p. */
    public static void drawTreeBranches(Graphics g, int ox,int oy,int dx,int dy,int r,int p,int c,int c2) {
        if (r<=0) return;
        int lColors = r>3?3:r;
        int x=ox<<8; // sub-pixels
        buildGradient(c,c2, lColors-1);
        int step = p/(r/2+1);
        int ac = ImageCache.angleOf(dy, dx)+90;
        int cosA = ImageCache.cos(ac), sinA = ImageCache.sin(ac);
        int y=oy<<8;
        if(r<=3)p/=2;
        for(int i=0;i < r/2;i++,p-=step){
            int max = p, x2=i*cosA, yy=i*sinA, xx = i*i*3/r;
            for(int ce = 0; ce < lColors; ce++) {
                max -= max/4+(max+i+ce+time+seed)%(max/8+1);
                if (++xx >= max) break;
                g.setColor(GRADBUF[ce]);
                g.drawLine(x+x2-max*sinA >> 8, y-yy-max*cosA >> 8,
                    x+x2-xx*sinA >> 8, y-yy-xx*cosA >> 8);
                g.drawLine(x-x2-max*sinA >> 8, y+yy-max*cosA >> 8,
                    x-x2-xx*sinA >> 8, y+yy-xx*cosA >> 8);
                x2 -= x2/8;
                yy -= yy/8;
            }
        }
    }
}
