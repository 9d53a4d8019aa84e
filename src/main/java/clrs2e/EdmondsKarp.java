package clrs2e;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Maximum flow by the Edmonds-Karp method: augment along shortest paths of the residual
 * network (found by breadth-first search) until the sink can no longer be reached.
 */
public class EdmondsKarp
{
	public EdmondsKarp()
	{
	}

	/**
	 * Fills the netFlow fields of the network's edges with a maximum flow from s to t.
	 */
	public void computeMaxFlow(FlowNetwork network, Vertex s, Vertex t)
	{
		int cardV = network.getCardV();
		for(int i = 0; i < cardV; i++)
		{
			if(network.adjacency[i] != null)
			{
				for(Iterator it = network.adjacency[i].iterator(); it.hasNext();)
				{
					((FlowNetworkEdge)it.next()).netFlow = 0;
				}
			}
		}

		FlowNetworkEdge[] pathEdge = new FlowNetworkEdge[cardV];
		while(true)
		{
			// breadth-first search of the residual network; pathEdge[v] is the edge that reached v
			Arrays.fill(pathEdge, null);
			boolean[] reached = new boolean[cardV];
			ArrayList queue = new ArrayList();
			queue.add(s);
			reached[s.index] = true;
			for(int head = 0; head < queue.size() && !reached[t.index]; head++)
			{
				Vertex u = (Vertex)queue.get(head);
				for(Iterator it = network.adjacency[u.index].iterator(); it.hasNext();)
				{
					FlowNetworkEdge e = (FlowNetworkEdge)it.next();
					if(!reached[e.vertex.index] && e.capacity - e.netFlow > 0)
					{
						reached[e.vertex.index] = true;
						pathEdge[e.vertex.index] = e;
						queue.add(e.vertex);
					}
				}
			}
			if(!reached[t.index])
			{
				return;
			}

			// the bottleneck: the least residual capacity along the path
			double augment = Double.MAX_VALUE;
			for(Vertex v = t; v != s; v = pathEdge[v.index].reverse.vertex)
			{
				augment = Math.min(augment, pathEdge[v.index].capacity - pathEdge[v.index].netFlow);
			}
			for(Vertex v = t; v != s; v = pathEdge[v.index].reverse.vertex)
			{
				FlowNetworkEdge e = pathEdge[v.index];
				// an edge that the augmentation saturates gets exactly its capacity
				e.netFlow = (e.capacity - e.netFlow == augment) ? e.capacity : e.netFlow + augment;
				e.reverse.netFlow = -e.netFlow;
			}
		}
	}
}
