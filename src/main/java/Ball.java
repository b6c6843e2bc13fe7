import javax.microedition.lcdui.Graphics;

/**
 * Position is held in posX and posY. Motion is held as a unit direction (velX, velY) times a
 * scalar speed.
 */
public class Ball {

    private float restThreshold = 0.25f;
    private BilliardTable table;
    private byte id;

    public float posX, posY;
    public boolean inPlay = false;
    public boolean visible = true;
    public float radius;
    public float diameter;

    public float velX, velY;
    public float speed;
    private float minX, minY;
    private float maxX, maxY;

    private ImageFrame sprite;
    public float mass = 1;


    public Ball(BilliardTable table, float posX, float posY, ImageFrame sprite, byte id) {
        this.table = table;
        this.posX = posX;
        this.posY = posY;

        // Sizes here are in unscaled units until rescale() is called.
        diameter = 5f;

        this.id = id;
        radius = diameter / 2;
        this.sprite = sprite;

    }

    /**
     * The only place the cushion bounds are set, so it must run before move(). Until then minX,
     * maxX, minY and maxY are all 0.
     */
    public void rescale( float scale ) {
        posX *= scale;
        posY *= scale;
        diameter *= scale;
        radius = diameter / 2;
        // Scaled along with the table, so the rest speed and the snap distance follow the table
        // size.
        restThreshold *= scale;

        minX = table.margin + radius;
        maxX = table.tableWidth - table.margin - radius;
        minY = table.margin + radius;
        maxY = table.tableHeight - table.margin - radius;
    }

    public void paint(Graphics g, int x, int y) {
        if( !visible ) return;

        sprite.paint(g, x, y );
    }

    public void move(float dt) {
        if( !inPlay ) return;

        float distance = speed * dt;
        posX += velX * distance;
        posY += velY * distance;
        bounceWalls();
    }

    /**
    * @return distance along this ball's path until it collides with the
    *         specified other ball; -1.0 means collision is not projected
    */
    public float timeToCollision(Ball ball, float t) {

        float traveledDist = speed * t;
        float textDist = length(ball.posX - this.posX, ball.posY - this.posY);
        float nextDist = textDist - (radius + ball.radius);
        // Cheap early exit: the ball cannot even close the gap between the two surfaces this step.
        if (traveledDist < nextDist) return -1;

        float[] velocity = {this.velX, this.velY};
        float[] locationChange = {ball.posX - this.posX, ball.posY - this.posY};
        // Because (velX, velY) is a unit vector, b is the distance along the path to the point
        // nearest the other centre.
        float b = dot(velocity, locationChange);

        // If the two objects are traveling away from each other, there can be no collision
        if (b <= 0) return -1;
        float c = length(locationChange[0], locationChange[1]);
        // Pythagoras gives the squared distance from the path to the other centre. For example, c
        // = 5 and b = 4 give dSquared = 9.
        float dSquared = c * c - b * b;

        float radiiSum = radius + ball.radius;
        float radiiSumSquared = radiiSum * radiiSum;

        // If the square of the smallest distance between the two objects is greater than the square of their combined radii, there is no collision
        if (dSquared >= radiiSumSquared) return -1;

        // a is half the chord where the path enters the combined radius. With radii 2.5 each,
        // radiiSumSquared = 25 and dSquared = 9, so a = 4 and the contact distance is b - a = 0.
        float aSquared = radiiSumSquared - dSquared;

        if (aSquared < 0) return -1;
        float a = (float) Math.sqrt(aSquared);

        // The first point of intersection has an x value of b - a; the second point of intersection has an x value of b + a
        float collisionDist = b - a;

        // If the ball will not travel far enough to reach the collision point, return -1.
        if (traveledDist < collisionDist) return -1;

        // Distances below the rest threshold count as an immediate collision
        if (collisionDist < restThreshold) collisionDist = 0;
        return collisionDist;
    }

    /**
     * A ball whose speed falls below restThreshold is halted and removed from the table's moving
     * set.
     */
    public final void damp(float coeff) {
        if(!inPlay) return;
        speed *= coeff;
        if (speed < restThreshold) halt();
    }

    public final void halt() {
        speed = 0;
        velX = 0;
        velY = 0;
        inPlay = false;
        table.onBallRemoved(this);
    }

    /**
    * Moves this ball a distance 'dt' along its current direction
    * (unless the distance is below the rest threshold), then
    * resolves its collision with the given ball.
    */
    public final void moveAndCollide( float dt, Ball ball ) {
        // dt is used directly as a distance here and is not multiplied by speed.
        if (dt >= restThreshold) {
            posX += velX * dt;
            posY += velY * dt;
        }
        resolveCollision( this, ball );
    }

    /**
    * Assumes that ball1 and ball2 are in position to collide; changes velocity
    * vectors of ball1 and ball2 so that they bounce off of one another.
    */
    private final static void resolveCollision(Ball ball1, Ball ball2) {
        // Normal
        float normal[] = new float[]{ball2.posX - ball1.posX, ball2.posY - ball1.posY};
        // Coincident centres give a zero normal, so neither velocity changes.
        normalize(normal);

        // Vz
        float[] vz = new float[] { ball1.velX * ball1.speed,ball1.velY * ball1.speed };
        float[] vz2 = new float[] { ball2.velX * ball2.speed, ball2.velY * ball2.speed };

        // Resolve the resitution of the collision to be 1.
        float a1 = dot( vz, normal );
        float a2 = dot( vz2, normal );
        float optimizedP = (2.0f * (a1 - a2)) / (ball1.mass + ball2.mass);

        // Calculate new velocities
        float[] newvz1 = new float[] { vz[0] - optimizedP * ball2.mass * normal[0], vz[1] - optimizedP * ball2.mass * normal[1] };
        float[] newvz2 = new float[] { vz2[0] + optimizedP * ball1.mass * normal[0], vz2[1] + optimizedP * ball1.mass * normal[1] };

        ball1.setVelocity(newvz1);
        ball2.setVelocity(newvz2);

        ball1.damp(0.8f);
        ball2.damp(0.8f);
    }

    /**
     * Splits the vector into a speed and a unit direction. A ball not yet in play is registered
     * with the table here.
     */
    private void setVelocity(float[] vz) {
        speed = length(vz[0], vz[1]);
        velX = vz[0] / speed;
        velY = vz[1] / speed;
        if( !inPlay ) {
            table.onBallAdded(this);
            inPlay = true;
        }
    }
    private void bounceWalls() {
        boolean hit = false;

        // Left cushion: pocketed if within pockets 0, 2 or 4
        if (posX <= minX && velX != 0) {
            if( table.hitsCushion(this, 0) ||
                    table.hitsCushion(this, 2) ||
                    table.hitsCushion(this, 4)) {
                table.pocketBall(this);
                return;
            }

            // Backs the ball along its path onto the cushion line and then reflects it. For
            // example, minX = 5, posX = 4, velX = -0.6 and velY = 0.8 give whoneymoon = 1, so posY
            // changes by about -1.33.
            float whoneymoon = minX - posX;
            posX += whoneymoon;
            posY += velY * (whoneymoon / velX);
            velX = -velX;
            hit = true;
        }
        // Right cushion: pocketed if within pockets 1, 3 or 5
        else if (posX >= maxX && velX != 0) {
            if( table.hitsCushion(this, 1) ||
                    table.hitsCushion(this, 3) ||
                    table.hitsCushion(this, 5)) {
                table.pocketBall(this);
                return;
            }

            float whoneymoon = maxX - posX;
            posX += whoneymoon;
            posY += velY * (whoneymoon / velX);
            velX = -velX;
            hit = true;
        }
        // Top cushion: pocketed if within pockets 0 or 1
        if (posY <= minY && velY != 0) {
            if( table.hitsCushion(this, 1) ||
                    table.hitsCushion(this, 0)) {
                table.pocketBall(this);
                return;
            }

            float whoneymoon = minY - posY;
            posY += whoneymoon;
            posX += velX * (whoneymoon / velY);
            velY = -velY;
            hit = true;
        }
        // Bottom cushion: pocketed if within pockets 4 or 5
        else if (posY >= maxY && velY != 0) {
            if( table.hitsCushion(this, 5) ||
                    table.hitsCushion(this, 4)) {
                table.pocketBall(this);
                return;
            }

            float whoneymoon = maxY - posY;
            posY += whoneymoon;
            posX += velX * (whoneymoon / velY);
            velY = -velY;
            hit = true;
        }

        // Damps once per call even if a corner reflected both axes.
        if (hit) damp(0.8f);
    }

    /**
     * move() scales vecX and vecY by speed, so they should form a unit vector. onBallAdded runs
     * only when the ball enters play.
     */
    public void kick(float vecX, float vecY, float speed) {
        velX = vecX;
        velY = vecY;
        this.speed = speed;
        if( !inPlay ) {
            table.onBallAdded(this);
            inPlay = true;
        }
    }

    public int getId() {
        return id;
    }

    // ****************************************** //
    // ******************* UTIL ***************** //
    // ****************************************** //

    /** @returns direction vector (float[2]) from point 1 to point 2 */
    public static final float[] directionBetween(float x1, float y1, float x2, float y2) {
        float[] result = {x2 - x1, y2 - y1};
        return normalize(result);
    }

    /** @returns normalized vector (float[2]) in same direction as input vector */
    public static final float[] normalize(float[] vector) {
        float len = length(vector[0], vector[1]);
        if (len > 0) {
            vector[0] /= len;
            vector[1] /= len;
        } else {
            vector[0] = 0;
            vector[1] = 0;
        }

        return vector;
    }

    /** @returns length of vector given as arguments */
    public static final float length(float x, float y) {
        return (float) Math.sqrt( x * x + y * y );
    }

    /** @returns dot product of two vectors (arrays of floats as [x,y]) */
    public static final float dot(float[] vector1, float[] vector2) {
        return vector1[0] * vector2[0] + vector1[1] * vector2[1];
    }

    public static final float toRadians(float angle) {
        return (angle * (float)Math.PI) / 180f;
    }

    /** @returns angle in degrees wrapped into [0, 360) */
    public static final float normalizeAngle(double angle) {
        angle %= 360;
        return (float) (angle < 0 ? angle + 360 : angle);
    }

    /**
     * Rounds half up for positive values. Negative values truncate toward zero: -1.5 and -1.7 both
     * give -1.
     */
    public static int round( double value ) {
        int intpart = ( int )value;
        double fraction = value - intpart;
        if ( fraction < 0.5 ) {
            return intpart;
        } else {
            return intpart + 1;
        }
    }

    public String toString() {

        return "BALL: loc_x=" + posX +
                ", loc_y=" + posY +
                ", id=" + id +
                ", in_play=" + visible;
    }

}
