/**
 * Holds one particle's position, horizontal velocity and kind, plus the canvas passed to the
 * constructor. reset places it at a fixed height and init at a caller-given one; advance and step
 * both just add velocityX to posX on each call.
 */
public class Particle2
{
    float posX;
    float posY;
    float velocityX;
    int kind;
    GameCanvas owner;


    public Particle2(GameCanvas owner)
    {
        this.owner = owner;
    }

    void reset(float x, float velocityX, int kind)
    {
        this.posX = x;
        this.velocityX = velocityX;
        this.posY = -0.489F ;
        this.kind = kind;
    }

    /**
     * Only x moves; y and kind stay unchanged.
     */
    void advance()
    {
        this.posX += this.velocityX;
    }


    void init(float x, float y, float velocityX, int kind)
    {
        this.posX = x;
        this.velocityX = velocityX;
        this.posY = y;
        this.kind = kind;
    }


    void step()
    {
        this.posX += this.velocityX;
    }


}
