/*
 * Drives one running manymals_Master_v02 sketch through JUnit tests of creature ageing, movement,
 * mating, sound, key commands, DNA voting, collisions and edge wrapping. start() launches the
 * sketch once, keeps what setup printed, stops the loop and copies the first creatures into a
 * reusable pool, and reset() restores the display flags before each test. Tests reshape pool
 * creatures with put(), install them with world(), render a single frame with frame(), then read
 * pixels through rgb() and anyIn() or audio state through sounds() and released(). All tests share
 * the static sketch and pool, so each sets every field it depends on.
 */
import static org.junit.jupiter.api.Assertions.*;

import ddf.minim.AudioSource;
import ddf.minim.ugens.Frequency;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.KeyEvent;

/**
 * Runs the real sketch under Xvfb with the sound-card stand-in. Its loop is stopped after setup;
 * each test sets the creatures it needs and draws frames with redraw().
 */
class ManymalsTest {

  static manymals_Master_v02 sketch;
  /**
   * Copy of the creatures built during setup, so tests can reuse them after myCreatures has been
   * replaced.
   */
  static List<manymals_Master_v02.Creature> pool;
  /**
   * Everything printed to System.out while the sketch started, parsed by
   * startBuildsAndPrints14Creatures.
   */
  static String console;

  @BeforeAll
  static void start() throws Exception {
    // The real stdout is kept so it can be restored once the startup output has been captured.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    sketch = new manymals_Master_v02();
    // The sketch path is the absolute target directory, which is where keySSavesAScreenshot looks
    // for the saved image via sketchPath().
    PApplet.runSketch(new String[] {"--sketch-path=" + new File("target").getAbsolutePath(), "manymals_Master_v02"}, sketch);
    while (sketch.frameCount < 1) Thread.sleep(1);
    // From here on frames advance only through redraw(), and with the loop stopped Processing
    // handles posted key events at once rather than on the next frame.
    sketch.noLoop();
    Thread.sleep(200);
    System.setOut(out);
    console = printed.toString();
    // A new list, because world() replaces myCreatures and the pool must keep the original
    // creatures.
    pool = new ArrayList<>(sketch.myCreatures);
  }

  @BeforeEach
  void reset() {
    sketch.debug = false;
    sketch.head = false;
    sketch.vectorLines = false;
    // With fast true, applyForce adds the force unchanged (see
    // keyFDividesTheForceByMassWhenFastIsOff).
    sketch.fast = true;
  }

  /** A pool creature at (x, y): a red male pentagram of radius 40 heading right at speed 2. */
  static manymals_Master_v02.Creature put(int i, float x, float y) {
    // Every field a test depends on is reset, because the same creature may have been aged,
    // coupled or moved by an earlier test.
    manymals_Master_v02.Creature c = pool.get(i);
    c.location = new PVector(x, y);
    c.velocity = new PVector(2, 0);
    c.accel = new PVector(0, 0);
    // frame() lowers lifespan by one per frame, so 1000 keeps the creature alive for any test
    // here.
    c.dna.lifespan = 1000;
    c.dna.sex = "male";
    c.dna.gender = "hetero";
    // A large timeMating keeps partner counts far below the threshold the mating test lowers to
    // 1000 to force a child.
    c.dna.timeMating = 1000000;
    c.alive = true;
    c.coupled = false;
    c.numPartners = 0;
    c.myChild.clear();
    c.sides = 5;
    c.radius = 40;
    c.innerRad = 20;
    c.skin = sketch.color(255, 0, 0);
    return c;
  }

  static void world(manymals_Master_v02.Creature... creatures) {
    // A mutable copy, since the sketch appends children to this list and clears it on restart,
    // which List.of would reject.
    sketch.myCreatures = new ArrayList<>(List.of(creatures));
  }

  static void frame() throws InterruptedException {
    // redraw() only requests a frame; waiting for frameCount to change makes the call return after
    // the frame is drawn. There is no timeout.
    int count = sketch.frameCount;
    sketch.redraw();
    while (sketch.frameCount == count) Thread.sleep(2);
  }

  static void key(char k, int action) {
    // Arguments are native event null, time, action, no modifiers, the key char and keyCode 0.
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, k, 0));
  }

  static void press(char k) {
    // A press followed by a release. keyRSilencesAndClearsThenRepopulates sends them separately
    // because the release repopulates the world.
    key(k, KeyEvent.PRESS);
    key(k, KeyEvent.RELEASE);
  }

  static int[] rgb(float x, float y) {
    int c = sketch.get((int) x, (int) y);
    // get() returns a packed ARGB int. Shifting and masking keeps red, green and blue and drops
    // alpha.
    return new int[] {c >> 16 & 255, c >> 8 & 255, c & 255};
  }

  /** Whether a pixel of the box matches: red - green, blue - red or darkness above the margin. */
  static boolean anyIn(int x0, int y0, int x1, int y1, String kind, int margin) {
    // Bounds are inclusive, so x0 == x1 and y0 == y1 test a single pixel.
    for (int x = x0; x <= x1; x++) {
      for (int y = y0; y <= y1; y++) {
        int[] p = rgb(x, y);
        // Pure red (255,0,0) scores 255 as "red", pure blue scores 255 as "blue", and black scores
        // 255 while white scores 0 for any other kind.
        int v = kind.equals("red") ? p[0] - p[1] : kind.equals("blue") ? p[2] - p[0] : 255 - Math.max(p[0], Math.max(p[1], p[2]));
        if (v > margin) return true;
      }
    }
    return false;
  }

  /** Waits up to five seconds for the creature's line out to sound (or to fall silent). */
  static boolean sounds(manymals_Master_v02.Creature c, boolean loud) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      // level() of the mix is greater than zero while anything plays. With loud false the loop
      // waits for silence instead. 500 tries at 10 ms each give the five seconds.
      if ((c.voice.out.mix.level() > 0) == loud) return true;
      Thread.sleep(10);
    }
    return false;
  }

  /** Whether the creature's line-out thread has ended, waiting up to five seconds. */
  static boolean released(manymals_Master_v02.Creature c) throws Exception {
    // AudioSource's private stream field holds the line out's playback thread. Reflection reads it
    // so the test can wait for it to end.
    Field stream = AudioSource.class.getDeclaredField("stream");
    stream.setAccessible(true);
    Thread line = (Thread) stream.get(c.voice.out);
    line.join(5000);
    return !line.isAlive();
  }

  // ---------------------------------------------------------------- start, life, mating, song and keys

  @Test
  void startBuildsAndPrints14Creatures() {
    assertEquals(800, sketch.width);
    assertEquals(800, sketch.height);
    // Group 3 is the trailing index on each printed creature line. The loop asserts these run 0,
    // 1, 2 … in order.
    Matcher m = Pattern.compile("(?m)^(male|female) (hetero|homo|bi|trans) [A-G] -?\\d+ (\\d+)$").matcher(console);
    int n = 0;
    while (m.find()) assertEquals(n++, Integer.parseInt(m.group(3)));
    assertEquals(14, n);
    for (int i = 0; i < 40; i++) {
      manymals_Master_v02.Creature c = sketch.new Creature();
      // Each extra creature's minim is stopped straight away so the 40 test creatures do not keep
      // audio lines open.
      c.voice.minim.stop();
      assertNotEquals(0, c.skin, "skin with mutation " + c.dna.mutation);
    }
  }

  @Test
  void frameAgesMovesSteersAndDrawsBySex() throws Exception {
    manymals_Master_v02.Creature male = put(0, 200.5f, 200.5f), female = put(1, 600.5f, 600.5f);
    female.dna.sex = "female";
    world(male, female);
    frame();
    assertEquals(999, male.dna.lifespan);
    // One frame moves the creature by its velocity of 2, from 200.5 to 202.5.
    assertEquals(202.5f, male.location.x);
    assertTrue(male.accel.mag() > 0);
    // The offset is 10 px at half the angle between pentagon vertices, so it lands inside the
    // shape. It is filled for a male and empty for a female.
    float dx = 10 * PApplet.cos(PApplet.TWO_PI / 10), dy = 10 * PApplet.sin(PApplet.TWO_PI / 10);
    assertTrue(anyIn((int) (male.location.x + dx), (int) (male.location.y + dy), (int) (male.location.x + dx), (int) (male.location.y + dy), "red", 150), "male is filled");
    assertFalse(anyIn((int) (female.location.x + dx), (int) (female.location.y + dy), (int) (female.location.x + dx), (int) (female.location.y + dy), "red", 30), "female is an outline");
    // Spokes are sampled 20 px right of the female's centre, which equals innerRad.
    assertTrue(anyIn((int) female.location.x + 20, (int) female.location.y - 1, (int) female.location.x + 20, (int) female.location.y + 1, "red", 40), "female has spokes");
  }

  @Test
  void creatureAtLifespanZeroIsSilencedAndRemoved() throws Exception {
    manymals_Master_v02.Creature c = put(9, 600, 200);
    // Raising the carrier's amplitude makes the line out audible first, so the later release is a
    // real change.
    c.carrier.setAmplitude(0.1f);
    assertTrue(sounds(c, true));
    c.dna.lifespan = 1;
    world(c);
    frame();
    assertFalse(c.alive);
    assertTrue(sketch.myCreatures.isEmpty());
    assertTrue(released(c));
  }

  @Test
  void touchingPairCouplesFreezesAndProcreates() throws Exception {
    // The centres are 10 px apart with radius 40, so the pair overlaps.
    manymals_Master_v02.Creature a = put(2, 400, 400), b = put(3, 410, 400);
    b.dna.sex = "female";
    a.velocity = new PVector(0, 0);
    b.velocity = new PVector(0, 0);
    // checkContact and matingRules each count one collision for a, so it lands on 1000.
    a.dna.timeMating = 1000;
    a.numPartners = 998;
    // The child sums its parents' sex votes, here {100,0} + {90,10} = {190,10}, so it is male.
    a.dna.mySexPerc = new int[] {100, 0};
    b.dna.mySexPerc = new int[] {90, 10};
    world(a, b);
    frame();
    assertTrue(a.coupled && b.coupled);
    assertEquals(0, a.velocity.mag());
    assertEquals(3, sketch.myCreatures.size());
    manymals_Master_v02.Creature child = sketch.myCreatures.get(2);
    assertTrue(child instanceof manymals_Master_v02.ChildCreature);
    assertEquals(List.of(child), a.myChild);
    assertEquals(List.of(child), b.myChild);
    assertEquals(new PVector(450, 440), child.location);
    assertEquals("male", child.dna.sex);
    assertArrayEquals(new int[] {190, 10}, child.dna.mySexPerc);
    assertEquals(40, child.radius);
    // etnicity values are joined, so the child's note string is a's followed by b's.
    assertEquals(a.etnicity + b.etnicity, child.etnicity);
  }

  @Test
  void creaturesSingOnTheirOwnLinesAndChildrenSingMelodies() throws Exception {
    manymals_Master_v02.Creature c = pool.get(4);
    assertNotSame(c.voice.out, pool.get(5).voice.out);
    Set<Float> pitches = new HashSet<>();
    // These are the creature's note in octaves 3 through 8. The carrier must be tuned to one of
    // them.
    for (int octave = 3; octave < 9; octave++) pitches.add(Frequency.ofPitch(c.etnicity + octave).asHz());
    assertTrue(pitches.contains(c.carrier.frequency.getLastValue()));
    c.carrier.setAmplitude(0.1f);
    assertTrue(sounds(c, true));
    c.silence();
    assertTrue(sounds(c, false));

    // Both parents sit on the same point, and a radius of 5 is carried into procreate.
    manymals_Master_v02.Creature pa1 = put(2, 100, 100), pa2 = put(3, 100, 100);
    pa1.radius = 5;
    pa2.radius = 5;
    sketch.procreate(pa1, pa2);
    manymals_Master_v02.ChildCreature child = pa1.myChild.get(pa1.myChild.size() - 1);
    child.silence();
    assertTrue(sounds(child, false));
    // A speech value is set before talk(), and the child's line must then become audible.
    child.setChildSpeech(80);
    child.talk();
    assertTrue(sounds(child, true), "notes of " + child.etnicity);
  }

  @Test
  void keyRSilencesAndClearsThenRepopulates() throws Exception {
    manymals_Master_v02.Creature c = put(8, 300, 300);
    world(c);
    key('r', KeyEvent.PRESS);
    assertTrue(sketch.myCreatures.isEmpty());
    assertTrue(released(c));
    frame();
    // While r is still held, dark text is expected in this band where the restart message appears.
    assertTrue(anyIn(330, 385, 470, 400, "dark", 150), "restart message");
    key('r', KeyEvent.RELEASE);
    assertEquals(14, sketch.myCreatures.size());
  }

  @Test
  void keyDShowsInfoLabelsOutRadiusAndMeetingPanel() throws Exception {
    manymals_Master_v02.Creature a = put(6, 400, 300), b = put(7, 340, 300);
    b.dna.sex = "female";
    world(a, b);
    // d turns debug on, which adds the info line, velocity labels, out-radius circle and meetings
    // panel checked below.
    press('d');
    frame();
    assertTrue(anyIn(10, 8, 200, 22, "blue", 60), "info line");
    assertTrue(anyIn(440, 300, 520, 312, "blue", 60), "velocity label");
    assertTrue(anyIn(400, 343, 400, 347, "dark", 25), "out-radius circle");
    assertTrue(anyIn(10, 738, 60, 752, "blue", 60), "meets panel");
  }

  @Test
  void keyHDrawsAHeadDot() throws Exception {
    manymals_Master_v02.Creature c = put(0, 400, 400);
    c.dna.lifespan = 100;
    world(c);
    for (boolean head : new boolean[] {true, false}) {
      press('h');
      // Velocity and acceleration are reset on each pass because the frame moves and steers the
      // creature.
      c.velocity = new PVector(2, 0);
      c.accel = new PVector(0, 0);
      frame();
      // The head dot is sampled 43 px from the centre, just beyond the radius of 40, at the next
      // vertex angle. The first press turns head on, since reset() cleared it, and the second
      // turns it off.
      float a = c.theta + PApplet.TWO_PI / c.sides;
      float x = c.location.x + 43 * PApplet.cos(a), y = c.location.y + 43 * PApplet.sin(a);
      assertEquals(head, anyIn((int) x, (int) y, (int) x, (int) y, "red", 100));
    }
  }

  @Test
  void keyLDrawsWanderLinesInDebugMode() throws Exception {
    manymals_Master_v02.Creature c = put(0, 200, 300.5f);
    c.sides = 9;
    c.radius = 20;
    world(c);
    // Wander lines appear only in debug mode, so d is pressed once before l is toggled on and then
    // off.
    press('d');
    for (boolean lines : new boolean[] {true, false}) {
      press('l');
      c.velocity = new PVector(2, 0);
      c.accel = new PVector(0, 0);
      frame();
      assertEquals(lines, anyIn(352, 299, 352, 301, "dark", 85));
    }
  }

  @Test
  void keyFDividesTheForceByMassWhenFastIsOff() {
    manymals_Master_v02.Creature c = put(0, 400, 400);
    press('f');
    c.applyForce(new PVector(200, 0));
    // With fast off, the force of 200 becomes 1, so the divisor for this creature is 200.
    assertEquals(new PVector(1, 0), c.accel);
    press('f');
    c.accel = new PVector(0, 0);
    c.applyForce(new PVector(200, 0));
    assertEquals(new PVector(200, 0), c.accel);
  }

  @Test
  void keySSavesAScreenshot() throws Exception {
    world(put(0, 400, 400));
    frame();
    press('s');
    // The expected name is rebuilt from the sketch's date, time and imageCounter fields. These
    // must still hold the values the s handler used.
    File shot = new File(sketch.sketchPath(), "screenshots_" + sketch.d + sketch.m + sketch.y + "/manymals_"
      + sketch.imageCounter + "_" + sketch.d + sketch.m + sketch.h + sketch.min + sketch.sec + ".jpg");
    assertEquals(800, ImageIO.read(shot).getWidth());
  }

  // ---------------------------------------------------------------- mating table, DNA votes, collisions, borders

  @Test
  void matingRulesCoupleOnlyListedPairs() {
    manymals_Master_v02.Creature a = put(0, 400, 400), b = put(1, 420, 400);
    b.dna.sex = "female";
    world(a, b);
    sketch.matingRules();
    assertTrue(a.coupled && b.coupled);
    assertEquals(0, b.velocity.mag());

    a = put(0, 400, 400);
    b = put(1, 420, 400);
    // put() makes b male again. Two hetero males are not a listed pair, so neither couples and b
    // keeps speed 2.
    sketch.matingRules();
    assertFalse(a.coupled || b.coupled);
    assertEquals(2, b.velocity.mag());
  }

  @Test
  void dnaVotesPickTheLeaderAndBreakSexTiesBothWays() {
    Set<String> tied = new HashSet<>();
    for (int i = 0; i < 1000; i++) {
      manymals_Master_v02.DNA dna = sketch.new DNA();
      int[] s = dna.mySexPerc, g = dna.myGenderPerc;
      assertEquals(100, s[0] + s[1]);
      assertEquals(100, g[0] + g[1] + g[2] + g[3]);
      if (s[0] == s[1]) tied.add(dna.sex);
      else assertEquals(s[0] > s[1] ? "male" : "female", dna.sex);
      int last = 0;
      // The last index holding the largest share wins, so a tie goes to the later gender.
      for (int j = 1; j < 4; j++) if (g[j] >= g[last]) last = j;
      assertEquals(dna.myGender[last], dna.gender);
    }
    // Over 1000 random DNAs, tied sex votes must have produced both sexes.
    assertEquals(Set.of("male", "female"), tied);
  }

  @Test
  void childSexFollowsTheParentsSummedVotes() {
    manymals_Master_v02.Creature a = put(2, 100, 100), b = put(3, 100, 100);
    sketch.procreate(a, b);
    manymals_Master_v02.ChildCreature child = a.myChild.get(a.myChild.size() - 1);
    // The summed votes {10,190} give female. After a changes, they are {110,90} and give male.
    a.dna.mySexPerc = new int[] {0, 100};
    b.dna.mySexPerc = new int[] {10, 90};
    assertEquals("female", child.defineChildSex());
    a.dna.mySexPerc = new int[] {100, 0};
    assertEquals("male", child.defineChildSex());
    // Summed votes are now {100,100}, a tie, and 100 draws must produce both sexes.
    b.dna.mySexPerc = new int[] {0, 100};
    Set<String> sexes = new HashSet<>();
    for (int i = 0; i < 100; i++) sexes.add(child.defineChildSex());
    assertEquals(Set.of("male", "female"), sexes);
  }

  @Test
  void collidingCountsOnlyTouches() {
    manymals_Master_v02.Creature a = put(0, 100, 100), b = put(1, 180, 100);
    // Two radii of 40 make 80 px the touching distance, and 81 px no longer collides.
    assertTrue(a.colliding(b));
    b.location.x = 181;
    assertFalse(a.colliding(b));
    // Only the touching call added a partner, and colliding() leaves the collide flag unset.
    assertEquals(1, a.numPartners);
    assertFalse(a.collide);
  }

  @Test
  void bordersWrapAround() {
    manymals_Master_v02.Creature c = put(0, -40, 400);
    c.borders();
    // A coordinate of exactly -40, the negative radius, does not wrap. Past it, -41 goes to 800,
    // and past 800, 801 goes to -40.
    assertEquals(new PVector(-40, 400), c.location);
    float[][] cases = {{-41, 400, 800, 400}, {400, -41, 400, 800}, {801, 400, -40, 400}, {400, 801, 400, -40}};
    for (float[] t : cases) {
      c.location = new PVector(t[0], t[1]);
      c.borders();
      assertEquals(new PVector(t[2], t[3]), c.location);
    }
  }
}
