/*
 * Trains one-vs-rest confidence-weighted linear models over Weka instances. Each model keeps a
 * mean weight and a variance for every attribute, and update moves both whenever an example's
 * signed margin falls short of the confidence set by phi. buildClassifier relabels copies of the
 * data per class and holds out every tenth instance as a dev set. training reruns
 * single_round_training for each eta in a sweep and keeps the weights with the best dev accuracy,
 * which distributionForInstance and classifyInstance then use.
 */
package plugin.simple.learning;

import java.util.ArrayList;
import java.util.List;

import weka.core.Instance;
import weka.core.Instances;

public class CWClassifier {
	public static final double thres = 1e-4;
	
	// default hyper parameters
	private static final double defaulta = 1.0;
	private static final double defaulteta = 0.7001;
	private static final double maxeta = 0.85;
	private static final int defaultnpass = 50;

	// output string header
	private static final String cheader = "Confidence-Weighted Linear Classification\n" +
						  "Feature weights and variance\n";

	// inverse CNDF of eta
	private double phi;

	// feature means and variances, one set per binary classifier
	private List<double[]> mu = new ArrayList<>();
	/**
	 * Entry k here pairs with mu entry k; with two classes there is a single pair, the model for
	 * class index 1, otherwise entry k models class k against all others.
	 */
	private List<double[]> sigma = new ArrayList<>();

	// class name
	private List<String> classname = new ArrayList<>();

	private int nclass;

	// hyper parameters
	private double alpha;
	private double eta;
	private int npass;

	private int numTrain;
	/**
	 * Counts the class attribute too, so arrays index directly by attribute index; update never
	 * touches the class slot, so mu stays 0 there.
	 */
	private int numAttrs;

	// store the training data pointer
	private Instances traindata = null;
	
	// approximation of the cumulative normal distribution function
	private double CNDF(double x) {
		// Evaluates the tail approximation for |x| and mirrors negative inputs through CNDF(-x) =
		// 1 - CNDF(x); 0.398942280401 is the standard normal density factor.
		int neg = (x < 0) ? 1 : 0;
		if(neg == 1) x = -x;
		double k = 1.0 / (1.0 + 0.2316419 * x);
		double y = ((((1.330274429 * k - 1.821255978) * k + 1.781477937) * k - 0.356563782) * k + 0.319381530) * k;
		y = 1.0 - 0.398942280401 * Math.exp(-0.5 * x * x) * y;
		return (1.0 - neg) * y + neg * (1.0 - y);
	}

	// inverse of CNDF by bisection
	private double getinverseCNDF(double eta) {
		// Bisection relies on CNDF rising monotonically; it stops once the bracket is narrower
		// than 1e-6 and returns its left end, so eta = 0.7001 gives phi of about 0.52.
		double l = -4.0;
		double r = 4.0;
		while(r - l > 1e-6) {
			double mid = (l + r) / 2.0;
			if(CNDF(mid) > eta) r = mid;
			else l = mid;
		}
		return l;
	}



	// init function(hyper parameter)
	public CWClassifier(double alpha, double eta, int npass) {
		init(alpha, eta, npass);
	}

	public CWClassifier(double eta) {
		init(defaulta, eta, defaultnpass);
	}

	public CWClassifier() {
		init(defaulta, defaulteta, defaultnpass);
	}

	private void init(double alpha, double eta, int npass) {
		this.alpha = alpha;
		this.eta = eta;
		this.npass = npass;
	}
	
	
	//training
	private void update(Instance x, double[] nowmu, double[] nowsigma) {
		// The label's sign is applied to the margin (class 1 counts as +1, class 0 as -1), and
		// variance is the diagonal quadratic form sum of value^2 * sigma over the non-class
		// features.
		double margin = 0;
		double variance = 0;

		for(int i = 0; i < x.numValues(); i++) {
			int id = x.index(i);
			if(id == x.classIndex()) continue;
			double value = x.valueSparse(i);
			margin += value * nowmu[id];
			variance += value * value * nowsigma[id];
		}
		if(x.classValue() < 0.5) margin = -margin;

		// gamma is the positive root of a quadratic in gamma. Example: phi 0.5244, mu 0, sigma 1,
		// one feature of value 1 gives scaled 1, discount -2.2, root 1.789, gamma 0.376.
		double scaled = 1 + 2 * phi * margin;
		double scaledSquared = scaled * scaled;
		double discount = 8 * phi * (margin - phi * variance);

		// A negative discriminant has no real root, so the message is printed and the model is
		// left as it was.
		if(scaledSquared < discount) {
			System.out.println("wrong");
			return;
		}

		double root = Math.sqrt(scaledSquared - discount);
		// Here gamma would be negative or zero (0/0 for an instance with no feature set), so the
		// instance already meets the confidence constraint and the model is left unchanged.
		if(root <= scaled) return;
		double gamma = (root - scaled) / (4 * phi * variance);

		for(int i = 0; i < x.numValues(); i++) {
			int id = x.index(i);
			if(id != x.classIndex()) {
				// The mean moves along sigma * value toward the label, and the inverse variance
				// grows by 2 * gamma * phi * value^2; the example above gives mu 0.376 and sigma 1
				// / 1.394 = 0.717.
				double newmu = gamma * nowsigma[id] * x.valueSparse(i);
				if(x.classValue() < 0.5) newmu = -newmu;
				nowmu[id] += newmu;

				double newsigma = 2 * gamma * phi * x.valueSparse(i) * x.valueSparse(i) + 1.0 / nowsigma[id];
				nowsigma[id] = 1.0 / newsigma;
			}			
		}
	}

	private void single_round_training(Instances train, double[] nowmu, double[] nowsigma) {
		// Resetting mu to 0 and sigma to alpha means each eta in the sweep trains from scratch.
		double[] oldmu = new double[numAttrs];

		for(int j = 0; j < numAttrs; j++) {
			nowmu[j] = 0;
			nowsigma[j] = alpha;
		}

		int i, iter;
		for(iter = 0; iter < npass; iter++) {

			for( i = 0; i < numAttrs; i++) oldmu[i] = nowmu[i];

			for(i = 0; i < train.numInstances(); i++)
				update(train.instance(i), nowmu, nowsigma);

			double update = 0;
			for(i = 0; i < numAttrs; i++)
				update += Math.abs(nowmu[i] - oldmu[i]);

			// Stops once a full pass changes mu by less than 1e-3 in summed absolute value; the
			// printed count is the zero-based index of that pass, or npass when none qualifies.
			if(update < 1e-3) break;
		}
		System.out.println("used " + iter + " iterations.");
	}

	private double single_round_testing(Instances dev, double[] nowmu) {
		double acc = 0, sum = 0;
		for(int i = 0; i < dev.numInstances(); i++) {
			// Predicts 1 when the score is zero or above; the class value enters the sum, but its
			// mu slot stays 0.
			double s = 0, p = 1;
			Instance x = dev.instance(i);
			for(int j = 0; j < x.numValues(); j++) {
				int id = x.index(j);
				double w = x.valueSparse(j);
				s += w * nowmu[id];
			}
			if(s < 0) p = 0;
			double r = dev.instance(i).classValue();
			if(Math.abs(p - r) < 1e-6) acc++; 
			sum++;
		}
		System.out.println("use eta: " + eta + " get accuracy: " +  acc / sum);

		return acc / sum;
	}

	private void training(Instances train, Instances dev, double[] nowmu, double[] nowsigma) {
		double bestacc = -1, besteta = 0;
		double[] bestmu = new double[numAttrs];
		double[] bestsigma = new double[numAttrs];
		// The eta given to the constructor is overwritten. The sweep starts at defaulteta and
		// steps by 0.02 while below maxeta.
		eta = defaulteta;
		while(eta < maxeta) {			
			phi = getinverseCNDF(eta);
			single_round_training(train, nowmu, nowsigma);
			double nowacc = single_round_testing(dev, nowmu);
			// Strict comparison keeps the earliest eta on ties; the sweep tries 0.7001, 0.7201 and
			// so on up to 0.8401, eight runs in all.
			if(nowacc > bestacc) {
				bestacc = nowacc;
				besteta = eta;
				for(int i = 0; i < numAttrs; i++) {
					bestmu[i] = nowmu[i];
					bestsigma[i] = nowsigma[i];
				}
			}
			eta = eta + 0.02;
		}
		System.out.println("------------\nfinal fold acc:" + bestacc + " use eta: " + besteta);
		// hand the best weights back to the caller's arrays
		System.arraycopy(bestmu, 0, nowmu, 0, numAttrs);
		System.arraycopy(bestsigma, 0, nowsigma, 0, numAttrs);
		// eta is left at the chosen value rather than at the sweep's end.
		eta = besteta;
	}

	
	// interface functions
	public void buildClassifier(Instances train) throws Exception {
		numTrain = train.numInstances();
		numAttrs = train.numAttributes();
		nclass = train.classAttribute().numValues();
		classname.clear();
		for(int i = 0; i < nclass; i++) classname.add(train.classAttribute().value(i));
		mu.clear(); sigma.clear();
		for(int i = 0; i < nclass; i++) {
			// With two classes only class 1 gets a model, and its sign decides between the two.
			if(nclass == 2 && i == 0) continue;
			double[] nowmu = new double[numAttrs];
			double[] nowsigma = new double[numAttrs];

			//generate training set and separate dev set
			traindata = new Instances(train, 0);
			Instances dev = new Instances(train, 0); 
			for(int j = 0; j < numTrain; j++) {
				Instance nowinstance = (Instance)train.instance(j).copy();
				// The copy is relabelled as 1 when its class equals i and as 0 otherwise, so the
				// caller's instances keep their labels.
				if(Math.abs(train.instance(j).classValue() - i) < 1e-6)
					nowinstance.setClassValue(1.0);
				else nowinstance.setClassValue(0.0);
				// Instances 0, 10, 20 and so on go to the dev set, giving the same split for every
				// class.
				if(j % 10 != 0) {
					traindata.add(nowinstance);
				}
				else dev.add(nowinstance);				
			}

			//train
			training(traindata, dev, nowmu, nowsigma);

			mu.add(nowmu);
			sigma.add(nowsigma);
		}
		// restore the traindata pointer
		traindata = train;
		System.out.println(traindata.numAttributes());
	}

	public double[] distributionForInstance (Instance x) {
		// Each score is the raw dot product with one model's means, not a probability.
		double[] ans = new double[mu.size()];
		for(int use = 0; use < mu.size(); use++) 
		{
			double s = 0;
			for(int i = 0; i < x.numValues(); i++) 
			{
				int id = x.index(i);
				double w = x.valueSparse(i);
				s += w * mu.get(use)[id];
			}
			ans[use] = s;
		}
		return ans;
	}

	public double classifyInstance (Instance x) {
		double[] scores = distributionForInstance(x);
		// A negative binary score picks class 0; with more classes the highest score wins, and on
		// ties the lower index wins.
		if(nclass == 2) {
			if(scores[0] < 0) return 0.0;
			return 1.0;
		}
		else {
			int use = 0;
			for(int i = 1; i < nclass; i++)
				if(scores[use] < scores[i]) use = i;
			return use;
		}
	}

	public double testing(Instances test) {
		double acc = 0, sum = 0;
		for(int i = 0; i < test.numInstances(); i++) {
			double p = classifyInstance(test.instance(i));
			double r = test.instance(i).classValue();
			// A prediction is correct when the returned index matches the class value.
			if(Math.abs(p - r) < 1e-6) acc++; 
			sum++;
		}
		System.out.println("accuracy: "+acc/sum);
		return acc / sum;
	}

	@Override
	public String toString() {
		// Before buildClassifier runs, only the header is returned.
		if(traindata == null) return cheader;
		System.out.println(traindata.numAttributes() + " : " + numAttrs);
		StringBuilder ans = new StringBuilder(cheader);
		for(int use = 0; use < mu.size(); use++) 
		{
			ans.append("\n-------------------------------\n");
			// With two classes the single model is labelled with both class names; otherwise it is
			// labelled as one class against all others.
			ans.append("Binary Classification for " + classname.get(use) + " and "); 
			if(nclass == 2) ans.append(classname.get(1));
			else ans.append("all others");
			ans.append("\n\n");

			for(int i = 0; i < numAttrs; i++) {
				if(i != traindata.classIndex()) {
					ans.append("mu: " + mu.get(use)[i] + " sigma: " + sigma.get(use)[i] + 
						" * (FeatureName) " + traindata.attribute(i).name() + "\n");
				}
			}
		}
		return ans.toString();
	}

	
}
