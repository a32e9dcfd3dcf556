/*
 * Builds the data-source keys for an airflow chart covering a number of pipes taken from the
 * launching intent, and hands them to the chart once. Four pipe-separated key lists are built:
 * historical flow, urgent-high and urgent-low thresholds, and airflow percent. When
 * CommonThresholds is set, the threshold lists use shared keys instead of per-pipe ones.
 */
package com.ralretix.ivesda;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralretix.avanti.XDataSource;
import com.ralretix.ivesda.chart.AirflowZoomableChartView;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;

public class FragAirFlow extends Fragment {
	protected AirflowZoomableChartView m_Chart;
	public BaseDataAccessingActivity ba;
	protected boolean m_CommonThresholds;
	protected int m_pipeNumber;
	protected boolean m_Subscribed = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_airflow_chart, container, false);
		m_Chart = (AirflowZoomableChartView) v.findViewById(R.id.chart);
		// Missing extras keys give the Bundle defaults, false and 0; a PipeNumber of 0 leaves all
		// four key strings empty.
		m_CommonThresholds = getActivity().getIntent().getExtras()
				.getBoolean("CommonThresholds");
		m_pipeNumber = getActivity().getIntent().getExtras().getInt(
				"PipeNumber");
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The flag stops later resumes of the same instance from subscribing the chart a second
		// time.
		if (!m_Subscribed) {
			ba = (BaseDataAccessingActivity) getActivity();
			XDataSource DS = ba.getDataSource();

			String[] keys = { "", "", "", "" };
			for (int pipe = 0; pipe < m_pipeNumber; ++pipe) {
				if (pipe > 0) {
					keys[0] += "|";
				}
				// For two pipes this gives "Pipes.1.HistoricalFlow|Pipes.2.HistoricalFlow".
				keys[0] = keys[0] + "Pipes." + Integer.toString(pipe + 1)
						+ ".HistoricalFlow";
			}

			for (int pipe = 0; pipe < m_pipeNumber; ++pipe) {
				if (pipe > 0) {
					keys[1] += "|";
					keys[2] += "|";
				}
				if (m_CommonThresholds) {
					// With common thresholds every pipe gets the same key, so two pipes give
					// "UrgentHigh|UrgentHigh" and the list still holds one entry per pipe.
					keys[1] = keys[1] + "UrgentHigh";
					keys[2] = keys[2] + "UrgentLow";

				} else {
					keys[1] = keys[1] + "Pipes." + Integer.toString(pipe + 1)
							+ ".UrgentHigh";
					keys[2] = keys[2] + "Pipes." + Integer.toString(pipe + 1)
							+ ".UrgentLow";
				}
			}

			for (int pipe = 0; pipe < m_pipeNumber; ++pipe) {
				if (pipe > 0) {
					keys[3] += "|";
				}
				keys[3] = keys[3] + "Pipes." + Integer.toString(pipe + 1)
						+ ".AirFlowPercent";
			}

			m_Chart.setStartupData(keys, DS);
			m_Subscribed = true;
		}
	}
}
