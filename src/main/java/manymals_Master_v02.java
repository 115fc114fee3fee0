/*
 * A Processing sketch in which star-shaped creatures wander an 800 by 800 window, each sounding
 * its own Minim oscillator, and touching pairs may produce children. Each frame, draw clears the
 * screen and populate advances, draws, steers and removes each Creature. checkContact then gates
 * matingRules, which freezes the first compatible touching pair and may call procreate to add a
 * ChildCreature. DNA fixes sex, gender, lifespan, mutation and mating period. The creature, child
 * and DNA classes are inner classes, so they share the applet's random source, drawing calls,
 * width, height and the key-toggled debug, head, fast and vectorLines flags.
 */
import ddf.minim.AudioOutput;
import ddf.minim.Minim;
import ddf.minim.ugens.Frequency;
import ddf.minim.ugens.Oscil;
import ddf.minim.ugens.Waves;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;

public class manymals_Master_v02 extends PApplet {

/**
 * Number of creatures CreatureSetup builds; setup sets it to 14.
 */
int numCreatures;
/**
 * The live population. populate removes dead entries, procreate appends children and killAll
 * empties it; every inner class reads it through the outer sketch.
 */
ArrayList<Creature> myCreatures;

/**
 * Toggled by d; turns on per-creature text, wander vectors and the mating panel.
 */
boolean debug;
/**
 * Toggled by l and read only in drawWanderStuff, which move calls only in debug mode, so the lines
 * appear only with both flags on.
 */
boolean vectorLines = false;
/**
 * Toggled by h; displayHead then draws a small dot at one outer vertex.
 */
boolean head;
/**
 * Toggled by f. When true, applyForce adds the steering force as it is; when false it divides by
 * radius * sides, so larger, many-sided creatures turn more slowly.
 */
boolean fast = true;
boolean startTouch, endTouch;

int touchcount;
int divider = 0;
/**
 * Raised before each screenshot so file names differ within one run.
 */
int imageCounter = 0;

/**
 * These time fields are read once when the sketch object is built, so screenshot folder and file
 * names carry the launch time, not the moment of the key press.
 */
int d = day();
int m = month();
int y = year();
int sec = second();
int min = minute();
int h = hour();


// -----------------------------------------------------------------------------------
// SETUP METHOD
// -----------------------------------------------------------------------------------

public void setup() {
  startTouch = false;
  endTouch = false;
  touchcount = 0;
  numCreatures = 14;
  // CreatureSetup builds a new list rather than adding to one, so keyReleased can call it again
  // later to restart.
  CreatureSetup();
}


// -----------------------------------------------------------------------------------
// DRAW METHOD
// -----------------------------------------------------------------------------------

public void draw() {
  // checkContact runs after every creature has moved and been drawn, so contact is tested on this
  // frame's positions; restartMessage draws on top only when the list is empty.
  background(250);
  populate();
  checkContact();
  restartMessage();
}


// -----------------------------------------------------------------------------------
// CHECK CONTACT
// on the first pair of mutually colliding creatures the mating rules are applied
// -----------------------------------------------------------------------------------

public void checkContact() {
  // Each unordered pair i < j is tested once, and the scan stops at the first touching pair.
  for (int i = 0; i < myCreatures.size(); i++) {
    for (int j = i + 1; j < myCreatures.size(); j++) {
      // Both directions are asked because each colliding call updates its caller's own collide
      // flag and numPartners counter; distance is symmetric, so the two answers agree. matingRules
      // rescans all pairs itself, so this loop only decides whether to call it.
      if (myCreatures.get(i).colliding(myCreatures.get(j)) && myCreatures.get(j).colliding(myCreatures.get(i))) {
        matingRules();
        return;
      }
    }
  }
}


// -----------------------------------------------------------------------------------
// POPULATE --> EXECUTE RUN FUNCTIONS && ELIMINATE CREATURE IF IS NOT ALIVE / lifespan == 0
// -----------------------------------------------------------------------------------

public void populate() {
  // An index loop, not for-each, because entries are removed inside it; size() is re-read on every
  // pass.
  for (int i = 0; i < myCreatures.size(); i++) {
    // run applies last frame's acceleration, wraps and draws; move then computes the steering that
    // the next frame's update applies, since update resets accel to zero after using it.
    myCreatures.get(i).run();
    myCreatures.get(i).move();
    // assign a String Index to a Creature Index
    myCreatures.get(i).index = str(i);

    // A dead creature was already unpatched by checkLife; here its Minim is stopped and it leaves
    // the list.
    if ( !myCreatures.get(i).alive ) {
      myCreatures.get(i).voice.minim.stop();
      myCreatures.remove(i);
      // Stepping i back keeps the element that shifted into slot i from being skipped; removing
      // slot 3 of 10 moves the old slot 4 into 3, which is processed next.
      i--;
    }
  }
}


// -----------------------------------------------------------------------------------
// CREATURE SETUP(S)
// -----------------------------------------------------------------------------------

public void CreatureSetup() {

  //
  //LOOP SETUP MASTER CREATURES
  //
  myCreatures = new ArrayList<Creature>();

  // Each new creature prints its sex, gender, etnicity, lifespan and list position to the console.
  for (int i = 0; i < numCreatures; i++) {
    myCreatures.add(new Creature());
    println(myCreatures.get(i).dna.sex, myCreatures.get(i).dna.gender, myCreatures.get(i).etnicity, myCreatures.get(i).dna.lifespan, i);
  }
}

/**
 * A creature built by procreate from two touching parents: colour, side count, radius, sex and
 * etnicity come from the parents plus mutation, and its voice plays one note per etnicity letter.
 */
public class ChildCreature extends Creature implements Silence {

  ChildCreature (Creature pa1, Creature pa2) {
    // super() first builds a complete random Creature: its own DNA, a one-letter etnicity, sides,
    // skin, Voice and carrier. Its talk() call dispatches to the override below, which then sees
    // one letter and patches the carrier; parent1 and parent2 are still null at that point.
    super();
    println("--------------- NEW CHILD");
    // pa1 equals to parent1, pa2 equals to parent2
    parent1 = pa1;
    parent2 = pa2;

    // Replaces the DNA made during super(), giving fresh mutation, lifespan, gender and
    // timeMating; maxSpeed and steeringForce keep the values computed with the old DNA.
    dna = new DNA();
    setDNA();
    setPhysical();
    // The child appears offset down and right of parent2's centre by parent2's radius; parent2 at
    // (300, 200) with radius 15 puts it at (315, 215).
    setX(pa2.location.x + pa2.radius);
    setY(pa2.location.y + pa2.radius);
    // setThisVoice must follow setPhysical because it reads the combined etnicity; talk comes last
    // and starts the queued notes.
    setThisVoice();
    talk();
  }

  /**
   * Set only by the constructor or setParents and read by setPhysical, the voice methods and
   * defineChildSex.
   */
  Creature parent1;            // PARENTS CHILDREN CREATURES CLASSES
  Creature parent2;
  /**
   * Sums of the parents' sex counts, filled by defineChildSex and then stored into this child's
   * DNA so its own children inherit them.
   */
  int sexPercMale;
  int sexPercFem;

  // CHILD SETTINGS
  public void setDNA() {
    // defineChildSex must run first because setSexPerc copies the two sums it fills. A child's
    // counts can therefore total up to 200 and a grandchild's up to 400, no longer out of 100.
    defineChildSex();
    dna.setSexPerc(sexPercMale, sexPercFem);
  }

  public void setPhysical() {

    // determing mix of creature similarity and mutation-dependent color

    float r = red(parent1.skin) - (sides + dna.mutation);
    // r and g use the sides value set during super(), before sides is recomputed below. Parent1
    // red 200, sides 6 and mutation 3 give r 191; parent2 green 100 gives g 109. color() clamps
    // channels outside 0 to 255.
    float g = green(parent2.skin) + (sides + dna.mutation);
    float b = (blue(parent1.skin) + blue(parent2.skin)) / 2;

    // Mutation 1 or 2 gives a random colour unrelated to either parent.
    if ( dna.mutation <= 2 ) {
      skin = color(random(255), random(255), random(255));
    } else {
      skin = color(r, g, b);
    }

    // Parents with 9 and 4 sides, mutation 4 and a Gaussian draw of 0.5 give 5 + 1 + 0 = 6 sides.
    // The random(-1, 1) term truncates to 0 unless it returns exactly -1.
    sides = parent1.sides - parent2.sides + (int) (randomGaussian() * dna.mutation / 2) + (int) random(-1, 1);
    // mutation is at least 1, so the fallback is at least 3. Parents with 5 and 7 sides give -2
    // plus the mutation term here and mostly fall back to 2 + mutation.
    if ( sides < minSides ) {
      sides = 2 + dna.mutation;
    }
    // Parents of radius 10 and 30 give 20.
    radius = (parent1.radius + parent2.radius) / 2;
    // Parents "A" and "C" give "AC". With the etnicity values made here and in Creature, a child
    // has at least two letters, which sends setThisVoice and talk into the note-sequence branch.
    etnicity = parent1.etnicity + parent2.etnicity;
  }



  /*************************************** SPEAK   */

  // change frequency range into "voice" range in function of the variable range of sides parameter
  @Override
  public void setThisVoice( ) {

    // Clamped to 20..800; parent1 with 6 sides and mutation 3 draws below 18 and becomes 20. It is
    // used only in the one-letter branch.
    int carrierRange = intoRange( PApplet.parseInt(random(parent1.sides * dna.mutation)), 20, 800);

    if ( etnicity.length() < 2 ) {
      carrier    = new Oscil( Frequency.ofPitch(parent2.etnicity + Integer.toString(carrierRange)), amp, Waves.TRIANGLE);
    } else {

      // new melographic structure
      setChildSpeech(80);
    }
  }


  /**
   * Queues one note per etnicity letter on this creature's line out at the given tempo in beats
   * per minute, letter i starting on beat i.
   */
  public void setChildSpeech(int tempo) {

    voice.out.setTempo(tempo);
    // Pausing holds the queued notes, so their start beats count from resumeNotes in talk instead
    // of from now.
    voice.out.pauseNotes();

    int etnicityLength = this.etnicity.length();


    for ( int i=0; i<etnicityLength; i++ ) {
      char note = etnicity.charAt(i);
      // Parent2 with 5 sides, parent1 radius 20 and mutation 5 give 25 / 5 = 5, which maps to 3.5
      // and truncates to octave 3. The value does not depend on i, so every letter shares one
      // octave.
      int octaveRange = (int)map( (parent2.sides + parent1.radius)/dna.mutation, 0, 100, 2, 32);
      String octave = Integer.toString(octaveRange);
      // note is a char, so note + octave concatenates into a pitch name such as "A3". The duration
      // is sides / radius beats; 6 sides and radius 20 give 0.3.
      voice.out.playNote(i, sides / radius, note+octave);
      println(note + octave);
    }
  }



  // connecting oscillator to the speakers
  @Override
  public void talk() {
    println("--------------TALK!");
    // One-letter etnicity patches the carrier; longer strings resume the notes queued by
    // setChildSpeech. This override also runs during super(), as noted in the constructor.
    if ( etnicity.length() < 2 ) {
      carrier.patch( voice.out );
    } else {
      voice.out.resumeNotes();
    }
  }

  // disconnect the oscillator
  @Override
  public void silence( ) {
    // Unpatches only the carrier; notes queued through playNote are separate from it.
    carrier.unpatch( voice.out );
  }

  /**
   * Replaces both parents without recomputing anything, so values already derived from the old
   * parents stay.
   */
  public void setParents(Creature pa1, Creature pa2) {
    parent1 = pa1;
    parent2 = pa2;
  }
  /********************************/
  /*       DNA ALGORITHM          */
  /********************************/
  public String defineChildSex() {
    // Parent counts of 60/40 and 55/45 give 115 male and 85 female.
    sexPercMale = parent1.dna.mySexPerc[0] + parent2.dna.mySexPerc[0];
    sexPercFem = parent1.dna.mySexPerc[1] + parent2.dna.mySexPerc[1];


    // The mutation margin decides close cases. 115 against 85 with mutation at most 7 is always
    // male. With 101 against 100 and mutation 4, male needs random(4) below 1 and female cannot
    // happen, so otherwise sex keeps the value the new DNA picked.
    if ( sexPercMale > (sexPercFem + random(dna.mutation)) ) {      // male
      dna.sex = dna.mySex[0];
    } else if ( sexPercMale < (sexPercFem - random(dna.mutation)) ) { // female
      dna.sex = dna.mySex[1];
    }
    // Equal sums pass neither test above, so a random sex is drawn instead.
    if ( sexPercMale == sexPercFem ) {                                // random sex
      dna.sex = dna.mySex[(int) random(0, dna.mySex.length)];
    }
    return dna.sex;
  }




  // helper method to constrain value range between a min (min) and a max (max)
  private int intoRange(int value, int min, int max) {
    // With bounds 20 and 800, 5 becomes 20, 900 becomes 800 and 300 stays.
    return Math.min(Math.max(value, min), max);
  }
}


/**
 * Implemented by Creature and ChildCreature; killAll calls it on each creature before stopping its
 * audio.
 */
public interface Silence {
  void silence();
}

/**
 * Each instance owns a Minim and a line output created by the field initializers, whichever
 * constructor runs. populate and killAll stop that Minim when its creature goes.
 */
public class Voice {
  Minim minim = new Minim( this );
  AudioOutput out = minim.getLineOut();

  Voice() {
  }

  Voice(Oscil carrier, Oscil modulator) {
  }

  Voice(Oscil oscil) {
  }
}


// -----------------------------------------------------------------------------------
// KILL ALL CREATURES
// -----------------------------------------------------------------------------------

public void killAll() {
  // Each creature is unpatched and its Minim stopped, then the list is cleared after the loop so
  // indices stay valid inside it; the printed size does not change during the loop.
  for (int i = 0; i < myCreatures.size(); i++) {
    myCreatures.get(i).silence();
    myCreatures.get(i).voice.minim.stop();
    println("new size is " + myCreatures.size());
  }
  myCreatures.clear();
}

// -----------------------------------------------------------------------------------
// MATING RULES
// -----------------------------------------------------------------------------------


public void matingRules() {

  // Ordered pairs are tested, so (a, b) and (b, a) both come up; a pair mates if either order
  // appears in the table below.
  for ( Creature one : myCreatures ) {

    // Only creatures the outer loop reaches before the return get this flag reset; later ones keep
    // their previous value.
    one.sexmatch = false;

    for ( Creature other : myCreatures) {

      // CONDITIONAL RULES -- INTERACTION and BEHAVIOR
      // Are the creatures same creature, or Children creatures or colliding?
      if ( one == other || one == one.child || other == other.child || !one.colliding(other)  ||  !other.colliding(one)) {
        continue;
      }

      // == compares references here. It matches because every sex and gender value is taken from
      // DNA's literal arrays, and equal literals are one interned object, so a value built another
      // way would not match.
      if ( (one.dna.sex == "male" && one.dna.gender == "hetero" && other.dna.sex == "female" && other.dna.gender == "hetero")
        || (one.dna.sex == "male" && one.dna.gender == "homo"   && other.dna.sex == "male" && other.dna.gender == "homo")
        || (one.dna.sex == "male" && one.dna.gender == "homo"   && other.dna.sex == "male" && other.dna.gender == "bi")
        || (one.dna.sex == "male" && one.dna.gender == "homo"   && other.dna.sex == "male" && other.dna.gender == "trans")
        || (one.dna.sex == "female" && one.dna.gender == "homo" && other.dna.sex == "female" && other.dna.gender == "homo")
        || (one.dna.sex == "female" && one.dna.gender == "homo"   && other.dna.sex == "female" && other.dna.gender == "bi")
        || (one.dna.sex == "female" && one.dna.gender == "homo"   && other.dna.sex == "female" && other.dna.gender == "trans")
        // male matches
        || (one.dna.sex == "male" && one.dna.gender == "trans" && other.dna.sex == "male" && other.dna.gender == "trans")
        || (one.dna.sex == "male" && one.dna.gender == "trans" && other.dna.sex == "female" && other.dna.gender == "trans")
        || (one.dna.sex == "male" && one.dna.gender == "trans" && other.dna.sex == "male" && other.dna.gender == "bi")
        || (one.dna.sex == "male" && one.dna.gender == "trans" && other.dna.sex == "male" && other.dna.gender == "homo")
        // female matches
        || (one.dna.sex == "female" && one.dna.gender == "trans" && other.dna.sex == "female" && other.dna.gender == "trans")
        || (one.dna.sex == "female" && one.dna.gender == "trans" && other.dna.sex == "male"   && other.dna.gender == "trans")
        || (one.dna.sex == "female" && one.dna.gender == "trans" && other.dna.sex == "female" && other.dna.gender == "bi")
        || (one.dna.sex == "female" && one.dna.gender == "trans" && other.dna.sex == "female" && other.dna.gender == "homo")
        // male matches
        || (one.dna.sex == "male" && one.dna.gender == "bi" && other.dna.sex == "male" && other.dna.gender == "bi")
        || (one.dna.sex == "male" && one.dna.gender == "bi" && other.dna.sex == "male" && other.dna.gender == "homo")
        || (one.dna.sex == "male" && one.dna.gender == "bi" && other.dna.sex == "female" && other.dna.gender == "hetero")
        || (one.dna.sex == "male" && one.dna.gender == "bi" && other.dna.sex == "female" && other.dna.gender == "bi")
        || (one.dna.sex == "male" && one.dna.gender == "bi" && other.dna.sex == "male" && other.dna.gender == "trans")
        // female matches
        || (one.dna.sex == "female" && one.dna.gender == "bi" && other.dna.sex == "female" && other.dna.gender == "bi")
        || (one.dna.sex == "female" && one.dna.gender == "bi" && other.dna.sex == "female" && other.dna.gender == "homo")
        || (one.dna.sex == "female" && one.dna.gender == "bi" && other.dna.sex == "male"   && other.dna.gender == "hetero")
        || (one.dna.sex == "female" && one.dna.gender == "bi" && other.dna.sex == "male"   && other.dna.gender == "bi")
        || (one.dna.sex == "female" && one.dna.gender == "bi" && other.dna.sex == "female" && other.dna.gender == "trans")
        ) {

        // ------------------------------- MATE!
        one.sexmatch = true;
        other.sexmatch = true;

        // ------------------------------- MARRIAGE!
        one.coupled = true;
        other.coupled = true;

        // ------------------------------- FREEZE
        one.freeze();
        // freeze only zeroes velocity; the next move steers both away from rest again.
        other.freeze();

        // Draws only in debug mode, but its colliding calls also raise numPartners.
        matingInfo();

        // numPartners counts true colliding calls, not partners, and a touching pair adds at least
        // two per frame. A child is born on a frame where either counter lands on a multiple of
        // its timeMating; timeMating 1 gives a child on every matching frame.
        if ( one.numPartners % one.dna.timeMating == 0 || other.numPartners % other.dna.timeMating == 0 ) {

          // call setPartner method
          one.setPartner(other);
          other.setPartner(one);

          // procreate appends to myCreatures, the list both loops here iterate.
          procreate(one, other);
        }
        // Returning at once ends both for-each loops, so the add made by procreate is never
        // followed by another iteration step, which would throw ConcurrentModificationException;
        // it also limits mating to one pair per frame.
        return;
      }
    }
  }
}

/**
 * Draws the panel for every touching ordered pair at the same place, so only the last one drawn
 * stays visible.
 */
public void matingInfo() {

  // mating info with coupled & fresh text messages
  if ( debug ) {
    for ( Creature one : myCreatures ) {
      for ( Creature other : myCreatures) {
        if ( one != other && one.colliding(other)) {
          pushMatrix();

          int rectCoord = 120;

          // The panel sits in a frame moved to height - 120, and its three text lines fall at y
          // 50, 70 and 90 within it.
          translate( 0, height - rectCoord );
          fill(255, 255, 255);
          noStroke();
          rect( 0, 30, width, rectCoord );
          fill(0, 100, 200);
          textSize(12);
          String oneInfo = one.dna.sex + " " + one.dna.gender + " " + one.etnicity;
          text(oneInfo, 10, 50);
          text("meets", 10, 70);
          String otherInfo = other.dna.sex + " " + other.dna.gender + " " + other.etnicity;
          text(otherInfo, 10, 90);
          popMatrix();
        }
      }
    }
  }
}



// ------------------------------ PROCREATE METHOD ------------------------------------------------------------------------------------
public void procreate(Creature parent1, Creature parent2) {
  // The child constructor already starts its sound; here it joins the population and both parents'
  // child lists.
  ChildCreature child = new ChildCreature(parent1, parent2);
  myCreatures.add(child);
  parent1.myChild.add(child);
  parent2.myChild.add(child);
}


// -----------------------------------------------------------------------------------
// KEY PRESSED:  KILL ALL OBJECTS / DEBUG MODE / HEAD / VECTOR LINES / FAST MODE / SCREENSHOT
// -----------------------------------------------------------------------------------

public void keyPressed() {


  // Pressing r only clears the world; keyReleased rebuilds it.
  if (key=='r') {
    killAll();
  }

  if (key=='d') {
    debug = !debug;
  }

  if (key=='h') {
    head = !head;
  }

  if (key=='l') {
    vectorLines = !vectorLines;
  }

  if (key=='f') {
    fast = !fast;
  }

  // SCREENSHOT
  if (key=='s') {
    imageCounter++;
    // The path is plain concatenation with no separators between the time numbers; save picks JPEG
    // from the extension.
    save("screenshots_"+d+m+y+"/"+"manymals_"+imageCounter+"_"+d+m+h+min+sec+".jpg");
  }
}

public void keyReleased() {

  // killAll runs again on the already empty list, then CreatureSetup makes 14 new creatures and
  // populate draws them once.
  if (key=='r') {
    killAll();
    CreatureSetup();
    populate();
  }

}


/****************************************** RESTART && START MESSAGE
 *******************************************/

public void restartMessage() {

  // Shown whenever no creatures are left, whether r is held down or all have died.
  if (myCreatures.size() <= 0) {

    fill(0, 0, 0, 30);
    noStroke();
    // Size and point count are redrawn at random each frame, so the shape flickers; (int)
    // random(10) gives 0 to 9 points.
    randomPolygon(width/2, height/2, random(50), (int)random(10));

    fill(0);
    textSize(13);
    String introMess = "press r to populate the universe!";
    text(introMess, width/2-textWidth(introMess)/2, height/2);
  }
}


public void randomPolygon( float x, float y, float radius, int npoints) {
    // Five points give a 72 degree step, placing vertices at 0, 72, 144, 216 and 288 degrees.
    float angle = TWO_PI / npoints;
    beginShape();
    for (float a = 0; a < TWO_PI; a += angle) {
      float sx = x + cos(a) * radius;
      float sy = y + sin(a) * radius;
      vertex(sx, sy);
    }
    endShape(CLOSE);
}


/**
 * Prints every creature's sex, gender and etnicity on one console line.
 */
public void printData() {
  for ( int i = 0; i < myCreatures.size(); i++) {
    print(myCreatures.get(i).dna.sex + " ");
    print(myCreatures.get(i).dna.gender + " ");
    print(myCreatures.get(i).etnicity + " ");
  }
}


/**
 * Called from move only in debug mode; vectorLines further gates the wander drawing.
 */
public void drawWanderStuff(PVector location, PVector circle, PVector target, float rad) {

  if (vectorLines) {
    stroke(0);
    noFill();
    ellipseMode(CENTER);
    ellipse(circle.x, circle.y, rad*2, rad*2);
    ellipse(target.x, target.y, 4, 4);

    // Draw a line from location to circle
    line(location.x, location.y, circle.x, circle.y);
    // Draw a line from circle to target
    line(circle.x, circle.y, target.x, target.y);
  }

  // Runs whatever vectorLines is, so the info list is redrawn once per creature each frame.
  displayInfo();
}

public void displayInfo() {
  for (int i = 0; i < myCreatures.size(); i++) {
    if ( debug ) {
      fill(0, 100, 200);
      textSize(13);
      String info = myCreatures.get(i).dna.sex + " " + myCreatures.get(i).dna.gender + " " + myCreatures.get(i).etnicity + " " + "lifespan " + myCreatures.get(i).dna.lifespan + ", " + "mutation " + myCreatures.get(i).dna.mutation + ", " + "partners " + myCreatures.get(i).numPartners + ", " + "amp " + myCreatures.get(i).amp + ", " + "index " + str(i);
      // One line per creature at y = 20 + 20 * i, so i = 3 lands at 80.
      text(info, 10, 20+i*20);



      // Prints an empty console line per creature on every call.
      println();
    }
  }
}

/**
 * One wandering, sounding creature. The constructor draws random traits and starts its oscillator;
 * each frame run integrates motion and draws, move picks a wander target and seek turns it into
 * acceleration. colliding both tests contact and counts it.
 */
class Creature implements Silence {

  /**
   * ChildCreature replaces this after construction.
   */
  DNA dna;
  Creature friend, neighbour, partner;
  ChildCreature child;
  ArrayList<ChildCreature> myChild;
  Voice voice;
  /**
   * Created in the constructor only for a one-letter etnicity, which holds for every base
   * creature; talk, silence and setAmp use it.
   */
  Oscil carrier, childModul;
  Frequency voiceFreq;
  /**
   * Mapped from remaining lifespan, so the voice fades as the creature ages.
   */
  float amp;

  PVector location;
  float x; // location x
  float y; // location y
  float z; // location z
  /**
   * Set once from the start position minus radius and not updated as the creature moves; borderX
   * and borderY return these values.
   */
  float edgex;
  float edgey;
  PVector velocity;

  PVector accel;
  PVector newAccel;
  float velx; // velocity x
  float vely; // velocity y
  float theta;

  /**
   * Largest steering vector seek may apply in one frame.
   */
  float steeringForce;
  float count;
  float rotation;
  float angle;
  float halfAngle;

  float speedx;
  float speedy;
  float maxSpeed;

  /**
   * Random-walk angle on the wander circle, relative to the current heading.
   */
  float wandertheta;

  /**
   * sides sets both the star's point count and its wander distance and mass.
   */
  int sides, minSides, maxSides; // Number of points in the shape
  int skin;                      // appearence
  float radius, outRad, innerRad;          // Radius of shape
  float headx, heady;                 // Head coordinates

  // SOCIAL FEATURES
  String etnicity;
  /**
   * The letters are also note names, joined with an octave number for Frequency.ofPitch.
   */
  String[] myEtnicity = {"A", "B", "C", "D", "E", "F", "G"};

  /**
   * Rewritten each frame by populate to the creature's current list position, and shown in debug
   * mode.
   */
  String index;

  // BOOLEAN CONDITIONAL VALUES
  boolean alive;
  boolean moving;
  boolean collide;
  boolean coupled;
  boolean sexmatch;
  boolean fitnessmatch;
  boolean agematch;
  boolean skinmatch;
  boolean etnicmatch;

  // STATE & FEATURES VALUES
  int numFriends;
  /**
   * Raised by every colliding call that finds contact; matingRules tests it against timeMating.
   */
  int numPartners;
  int numChildren;
  int numNeighbours;

  Creature() {

    dna = new DNA();
    myChild = new ArrayList<ChildCreature>();
    // random(0, 7) truncates to an index from 0 to 6.
    etnicity = myEtnicity[(int)random(0,myEtnicity.length)];

    minSides = 3;
    maxSides = 19;
    // A Gaussian of -1.2, noise 0.5 and random 10 give abs(-6) = 6 sides. Results of 2 or fewer
    // become 3, and there is no upper cap at maxSides here.
    sides = (int) abs( randomGaussian() * (noise( minSides, maxSides) * random( minSides, maxSides)));
    if (sides <= 2){
    sides = minSides;}
    radius = random(5, 40);
    outRad = radius / cos(TWO_PI / sides);
    innerRad = radius/2;

    // Mutation 1 or 2 gives a random colour.
    if ( dna.mutation <= 2 ) {
      skin = color(random(255), random(255), random(255));
      } else {
        // example of color with sides
        String colorStr = etnicity + str(PApplet.parseInt(radius)) + str(sides) + str(PApplet.parseInt(dna.mutation));
        println("-----mio colore stringa " + colorStr + " - " + str(colorStr.length()));
        // Etnicity "C", radius 23.7, 12 sides and mutation 4 give "C23124", six characters, so the
        // colour comes from the hash of "C23124C"; with 5 sides, "C2354" has five characters and
        // the colour is random.
        if (colorStr.length() % 2 == 0 ){
          colorStr += etnicity;
          // OR-ing 0xff000000 sets the alpha byte to fully opaque, whatever the hash.
          skin = color(colorStr.hashCode() | 0xff000000);
        } else {
          skin = color(random(255), random(255), random(255));
        }
      }

    println("-----mio colore vero " + str(skin));

    accel = new PVector(0, 0);
    // The random start velocity is cut to maxSpeed on the first update.
    velx = randomGaussian();
    vely = randomGaussian();
    velocity = new PVector(velx, vely);

    // Larger creatures are faster; radius 25 gives 5.
    maxSpeed = sqrt(radius);
    wandertheta = 0;
    // Radius 25, 5 sides and mutation 2 give 5 / 250 = 0.02.
    steeringForce = maxSpeed/(radius * sides * dna.mutation);

    // Spawns at least four radii from each edge; radius 40 on an 800 pixel width gives 160 to 640.
    x = random(radius * 4, width - radius * 4);
    y = random(radius * 4, height - radius * 4);
    location = new PVector(x, y);

    edgex = x - radius;
    edgey = y - radius;

    coupled = false;
    collide = false;
    sexmatch = false;
    fitnessmatch = false;
    agematch = false;
    skinmatch = false;
    etnicmatch = false;

    alive = true;
    index="0";

    // STATE ZERO VALUES
    numChildren = 0;
    numFriends = 0;
    numPartners = 0;
    numNeighbours = 0;

    /*********************************************************************/
    /*               BIND OBJECTS TO CREATURE && VOICE || AMP            */
    /*********************************************************************/

    child = null;
    friend = null;
    partner = null;
    neighbour = null;
    childModul = null;

    /*********************************************************************/
    /*              ADD / IMPORT TONE STRUCTURES                         */
    /*********************************************************************/

    // octave of the carrier pitch
    int freqLimit = (int)map( random(sides - dna.mutation), 0, 100, 4, 8);

    // Lifespan 1500 gives about 0.05 here, but the first update remaps it with a 0.5 ceiling to
    // about 0.25.
    amp = map(dna.lifespan, 1, 3000, 0, 0.1f);

    // freqLimit is map(random(sides - mutation), 0, 100, 4, 8) truncated; 7 sides and mutation 3
    // give 4.00 to 4.16, so octave 4 and a pitch like "C4".
    if ( etnicity.length() < 2 ) {
      carrier    = new Oscil( Frequency.ofPitch(etnicity + Integer.toString(freqLimit)), amp, Waves.SINE);
    }
    // voice must exist before talk patches into voice.out.
    voice = new Voice( carrier );

    // Sound starts at construction; in a ChildCreature this call reaches the override.
    talk();
  }




    // ----------------------------------------------------------------------------
    // UPDATE - RUN - DISPLAY
    // ----------------------------------------------------------------------------

    public void run() {
      // update runs before display, so a creature whose lifespan reaches 0 is marked dead and
      // skipped by display in the same frame.
      update();
      borders();
      display();
    }


    public void update() {
      // Lifespan counts frames.
      dna.lifespan--;
      checkLife();
      velocity.add(accel);
      velocity.limit(maxSpeed);
      location.add(velocity);
      // Clearing accel makes each frame's steering apply exactly once.
      accel.mult(0);

      // Lifespan 1500 gives about 0.25, falling to 0 at the end of life.
      amp = map(dna.lifespan, 1, 3000, 0, 0.5f);
      setAmp(amp);

      if ( dna.lifespan <= 0 ) {
        silence();
      }
    }

    // ----------------------------------------------------------------------------
    // CHECK LIFESPAN
    // ----------------------------------------------------------------------------

    public void checkLife() {
      // Clamping to 0 keeps lifespan from going negative while the creature waits to be removed.
      if ( dna.lifespan <= 0 ) {
        silence();
        dna.lifespan = 0;
        alive = false;
      }
    }

    // ----------------------------------------------------------------------------
    // DISPLAY
    // ----------------------------------------------------------------------------

    public void display() {

      // Points the first vertex along the direction of travel.
      theta = velocity.heading2D();
      angle = (TWO_PI/sides);
      // With 5 sides the step is 72 degrees, half 36; sin(theta) adds up to one radian, so inner
      // vertices twist with heading.
      halfAngle = (angle/2) + sin(theta);

      // Because update runs first, lifespan is at least 1 here, so the divisions by lifespan below
      // are defined.
      if ( alive == true ) {

        // X1
        if ( dna.sex == "male" ) {


          pushStyle();

          fill(skin);
          noStroke();
          beginShape();

          // Alternating outer and inner vertices trace a star with one point per side.
          for (float a = 0; a < TWO_PI; a+=angle) {
            float xp = location.x + cos(theta + a) * radius;
            float yp = location.y + sin(theta + a) * radius;

            vertex(xp, yp);
            // Radius 20 gives a 0.01 pixel dot at lifespan 2000 and 2 pixels at lifespan 10, so
            // the dots grow as the creature ages.
            ellipse(xp, yp, radius / dna.lifespan, radius / dna.lifespan);

            pushStyle();
              fill(red(skin), green(skin), blue(skin), 255 / sides);
              // Radius 20, 5 sides and lifespan 2000 give a 20 pixel halo that shrinks with age;
              // alpha 255 / sides is integer division, 51 for 5 sides.
              ellipse(xp, yp, dna.lifespan / (radius * sides), dna.lifespan / (radius * sides));    // a matrix explosion in function of sides and lifespan
            popStyle();

            xp = location.x + cos(theta + a + halfAngle) * innerRad;
            yp = location.y + sin(theta + a + halfAngle) * innerRad;
            vertex(xp, yp);


          }

          displayHead();
          endShape(CLOSE);

          popStyle();

          displayOutRadius();
          displayIndex();
        }

        // X
        if ( dna.sex == "female" ) {

          pushStyle();


          // The female shape is an outline with spokes from each outer vertex to the centre.
          noFill();

          stroke( skin );
          strokeWeight( random(0.5f, 1) );

          beginShape();

          for (float a = 0; a < TWO_PI; a+=angle) {
            float xp = location.x + cos(theta + a) * radius;
            float yp = location.y + sin(theta + a) * radius;
            vertex(xp, yp);
            ellipse( xp, yp, radius / dna.lifespan, radius / dna.lifespan );

            line( xp, yp, location.x, location.y );

            // Unlike the other branches these inner points leave out theta, so they do not turn
            // with the heading.
            xp = location.x + cos(a + halfAngle) * innerRad;
            yp = location.y + sin(a + halfAngle) * innerRad;
            vertex(xp, yp);
          }

          displayHead();
          endShape(CLOSE);

          popStyle();


          displayOutRadius();
          displayIndex();
        }
        // X
        if ( dna.sex == "herma" ) {

          pushStyle();

          fill( skin );
          stroke( skin );
          strokeWeight( random(0.5f, 1) );

          beginShape();

          // The herma star is filled and stroked, with no dots or spokes.
          for (float a = 0; a < TWO_PI; a+=angle) {
            float xp = location.x + cos(theta + a) * radius;
            float yp = location.y + sin(theta + a) * radius;
            vertex(xp, yp);

            xp = location.x + cos(theta + a + halfAngle) * innerRad;
            yp = location.y + sin(theta + a + halfAngle) * innerRad;
            vertex(xp, yp);

          }

          displayHead();
          endShape(CLOSE);

          popStyle();

          displayOutRadius();
          displayIndex();
        }

      }
    }



    // ----------------------------------------------------------------------------
    // CREATE POLY !!!
    // ----------------------------------------------------------------------------

    public void createPoly(float x, float y, float radius, float innerRad) {
      // Each call picks a random side count below maxSides and a random colour.
      int sides = (int) random(maxSides); // Number of points in the shape
      int skin = color(random(255), random(255), random(255)); // appearence

      float angle = TWO_PI/sides;
      float halfAngle = angle/2.0f;

      pushStyle();

      fill(skin);
      noStroke();

      beginShape();

      // Like display, the loop alternates outer and inner vertices.
      for (float a = 0; a < TWO_PI; a+=angle) {
        float sx = x + cos(a) * radius;
        float sy = y + sin(a) * radius;
        vertex(sx, sy);
        sx = x + cos(a+halfAngle) * innerRad;
        sy = y + sin(a+halfAngle) * innerRad;
        vertex(sx, sy);
      }


      endShape(CLOSE);
      popStyle();
      popMatrix();
    }

    // ----------------------------------------------------------------------------
    // MOVE !!!
    // ----------------------------------------------------------------------------

    public void move() {
      moving = true;

      float wanderR = radius; // Radius for our "wander circle"
      // Radius 10 and 5 sides put a circle of radius 10 at 50 pixels ahead.
      float wanderD = radius * sides;  // Distance for our "wander circle"
      float change = 0.3f;
      // The target drifts by at most 0.3 radians per frame, giving smooth wandering.
      wandertheta += random(-change, change);

      // Now we have to calculate the new location to steer towards on the wander circle
      PVector circleloc = velocity.get(); // Start with velocity
      // After freeze the velocity is zero, normalize leaves it zero and heading is 0, so the
      // circle sits on the creature and the target is wanderR away, which restarts motion.
      circleloc.normalize();          // Normalize to get heading
      circleloc.mult(wanderD);        // Multiply by distance
      circleloc.add(location);               // Make it relative to boid's location
      float h = velocity.heading2D();             // We need to know the heading to offset wandertheta

      PVector circleOffSet = new PVector(wanderR*cos(wandertheta+h), wanderR*sin(wandertheta+h));
      PVector target = PVector.add(circleloc, circleOffSet);
      // seek turns the target into acceleration for the next update.
      seek(target);

      // Render wander debugging info if in debug mode
      if (debug) {
        drawWanderStuff(location, circleloc, target, wanderR);
      }
    }

    // Steers towards a target with the creature's maxSpeed && steeringForce
    // Reynolds' algorithm
    public void seek(PVector target) {
      // desired points at the target at full maxSpeed.
      PVector desired = PVector.sub(target, location); // A vector pointing from the position to the target
      desired.normalize(); // Scale to maximum speed
      desired.mult(maxSpeed);

      PVector steer = PVector.sub(desired, velocity); // Steering = Desired minus Velocity
      // Capping the change at steeringForce makes small, many-sided, high-mutation creatures turn
      // slowly.
      steer.limit(steeringForce);  // Limit to maximum steering force
      applyForce(steer);
    }

    // Newton's 2nd law:  F = M * A   (or  A = F / M)
    public void applyForce(PVector force) {

      // when not in fast mode the mass grows with radius and sides
      if (!fast) {
        // Radius 20 and 5 sides divide the force by 100.
        force = PVector.div(force, radius * sides );
        accel.add(force);
      } else {
        accel.add(force);
      }
    }

    /**
     * Replaces the velocity vector; any acceleration already set still applies next update.
     */
    public void freeze() {
      PVector velZero = new PVector(0, 0);
      setVel(velZero);
    }

    // ---------------------------------------------------------------------------------------
    // COLLISION DETECTION
    // ---------------------------------------------------------------------------------------
    public boolean colliding(Creature c) {

      // A circle test using centre distance against the sum of both radii.
      float distance = location.dist(c.location);

      if (distance <= radius + c.radius) {
        collide = true;
        // Every positive test counts, including repeated ones in the same frame.
        numPartners++;
        return true;
      }
      collide = false;
      return false;
    }

    // connecting oscillator to the speakers
    public void talk() {
      carrier.patch( voice.out );
    }

    // disconnect the oscillator
    @Override
    public void silence() {
      carrier.unpatch( voice.out );
    }

    /**
     * Does nothing here; ChildCreature overrides it.
     */
    public void setThisVoice() {
    }


    // ----------------------------------------------------------------------------
    // BORDERS  || REVERSE WALLS
    // ----------------------------------------------------------------------------

    public void borders() {

      // Wraps around: leaving past the left edge by one radius reappears at x = width, and passing
      // the right edge reappears at -radius.
      if (location.x < -radius) location.x = width;

      if (location.y < -radius) location.y = height;
      if (location.x > width) location.x = -radius;
      if (location.y > height) location.y = -radius;
    }

    // ----------------------------------------------------------------------------
    // EDGES && CREATURE AREA
    // ----------------------------------------------------------------------------

    public float borderX() {
      return edgex;
    }

    public float borderY() {
      return edgey;
    }

    public float area() {
      float area;
      area = pow(radius, sides) * sin(PI/sides) / 2;
      return area;
    }


    // ----------------------- DISPLAY FUNCTIONS !!!  ----------------------------

    public void displayIndex() {

      if (debug) {
        fill(0, 200, 200);
        textSize(radius + 10);
        text(index + "/ " + str(theta), location.x, location.y);
        fill(0, 100, 200);
        textSize(13);
        // Shows the product of the velocity components, not the speed.
        text("velocity " + str(velocity.x*velocity.y), location.x + radius, location.y + 10);
        text("maxSpeed " + str(maxSpeed), location.x + radius, location.y + 20);
        // Shows the fast flag under the mass label.
        text("mass " + str(fast), location.x + radius, location.y + 30);
      }

    }

    // ----------------------- OUT RADIUS CIRCLE !!!
    public void displayOutRadius() {
      if (debug) {
        noFill();
        stroke(160);
        // Diameter is 2.25 times the radius, 45 for radius 20.
        ellipse(location.x, location.y, radius*2 + radius / 4, radius*2 + radius / 4);
      }
    }

    // ----------------------- HEAD-MASK
    public void displayHead() {
      if (head) {
        // Places the dot on the outer circle one side-step ahead of the heading.
        headx = location.x + cos(theta + TWO_PI/sides) * radius;
        heady = location.y + sin(theta + TWO_PI/sides) * radius;
        ellipse(headx, heady, 8, 8);
      }
    }


    // public methods
    public void setX( float xPos ) {
      location.x = xPos;
    }
    public void setY( float yPos ) {
      location.y = yPos;
    }
    public void setLoc( PVector newLocation ) {
      // Stores the given vector itself, so later changes to that vector move the creature.
      location=newLocation;
    }
    public void setVel( PVector newVelocity ) {
      velocity=newVelocity;
    }
    public void setAccel( PVector acceleration ) {
      accel=acceleration;
    }
    public void setFriend( Creature f ) {
      friend=f;
    }
    public void setPartner( Creature p ) {
      partner=p;
    }
    public void setNeighbour( Creature n ) {
      neighbour=n;
    }
    public void setSides( int n ) {
      sides=n;
    }
    public void setSkin( int col ) {
      skin=col;
    }
    public void setRadius( float rad ) {
      radius=rad;
    }
    public void setEtnicity( String etn ) {
      etnicity=etn;
    }
    public void setAmp( float a ) {
      amp=a;
      // carrier must already exist, which the constructor ensures for a one-letter etnicity.
      carrier.setAmplitude(a);
    }
    public float getX() {
      return location.x;
    }
    public float getY() {
      return location.y;
    }
    public float getVelx() {
      return velocity.x;
    }
    public float getVely() {
      return velocity.y;
    }
    public PVector getAccel() {
      return accel;
    }
    public int getSides() {
      return sides;
    }
    public int getSkin() {
      return skin;
    }
    public float getRadius() {
      return radius;
    }
    public String getEtnicity() {
      return etnicity;
    }
  }






  /**
   * A creature's heritable traits. The constructor fills sex and gender by random tallies, then
   * lifespan, mutation and timeMating; ChildCreature later overwrites the sex counts and sex.
   */
  public class DNA {

    String sex;
    String gender;
    String[] mySex = {"male", "female"};

    String[] myGender = {"hetero", "homo", "bi", "trans"};

    /**
     * Each tally counts 100 random draws, so a fresh set sums to 100.
     */
    int[] myGenderPerc = new int[myGender.length];
    int[] mySexPerc = new int[mySex.length];

    int genderType;
    int sexType;
    int mutation;
    int lifespan;
    int timeMating;


    DNA() {

      // Each define call must run before its array is indexed, since it sets the type index.
      defineSex();
      sex = mySex[sexType];

      defineGender();
      gender = myGender[genderType];

      // Between a Gaussian draw near 0 and 3000 frames.
      lifespan = PApplet.parseInt(random(randomGaussian() * 1, 3000));

      // random(1, 3) plus noise times 5 stays below 8, giving 1 to 7.
      mutation = PApplet.parseInt(random(1, 3) + noise(1, randomGaussian() * 2) * 5);
      // mutation is at least 1, so this division is defined; lifespan 3000 with mutation 3 gives
      // timeMating 1000. It stays at least 1, since matingRules takes it as a modulus and a
      // lifespan below mutation would give 0.
      timeMating = max(1, lifespan / mutation);
    }






    // ---------------------------------------------------------------------------------------
    // DNA GENDER ALGORITHM
    // ---------------------------------------------------------------------------------------

    public int defineGender() {

      // 100 draws spread over four genders; the largest bin wins.
      for ( int i = 0; i < 100; i++) {
        myGenderPerc[(int) random(0, myGender.length)] ++;
      }

      // calculating the "winner"
      int largest = myGenderPerc[0];
      for ( int i = 1; i < myGenderPerc.length; i++ ) {
        // >= hands ties to the later index, and genderType stays 0 only when bin 0 is strictly
        // largest; counts 30, 22, 30, 18 give index 2, "bi".
        if ( myGenderPerc[i] >= largest ) {
          largest = myGenderPerc[i];
          genderType = i;
        }
      }
      return genderType;
    }


    // ---------------------------------------------------------------------------------------
    // DNA SEX ALGORITHM
    // ---------------------------------------------------------------------------------------

    public int defineSex() {

      // 100 draws over two sexes, e.g. 53/47 is male and 47/53 female.
      for ( int i = 0; i < 100; i++) {
        mySexPerc[(int) random(0, mySex.length)] ++;
      }

      // calculating the "winner"
      int largest = mySexPerc[0];
      for ( int i = 1; i < mySexPerc.length; i++ ) {
        if ( mySexPerc[i] >= largest ) {
          largest = mySexPerc[i];
          sexType = i;
        }
      }

      // An even 50/50 split is redrawn at random instead of going to female through >=.
      if ( mySexPerc[0] == mySexPerc[1]) {
        sexType = PApplet.parseInt(random(0, mySex.length));
      }
      return sexType;
    }


    // ---------------------------------------------------------------------------------------
    /*   public methods  ---> for change sex percentage values  */
    public void setSexPerc(int malePerc, int femalePerc) {
      // Overwrites the tallies; ChildCreature stores the parents' summed counts here.
      mySexPerc[0] = malePerc;
      mySexPerc[1] = femalePerc;
    }

    public int getSexPerc(int a) {
      return mySexPerc[a];
    }
    public int getGenderPerc(int b) {
      return myGenderPerc[b];
    }
    public String getGender() {
      return gender;
    }
  }


  /**
   * Outside the Processing editor, size and smooth are set in settings before the window is
   * created.
   */
  public void settings() {	size( 800, 800 );
  	smooth(); }

  /**
   * Launches the sketch by class name, appending any command-line arguments.
   */
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "manymals_Master_v02" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
